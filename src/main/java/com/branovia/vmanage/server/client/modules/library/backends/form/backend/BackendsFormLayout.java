/*
 * UiBinder composite holding the backend form's widgets: name field, plugin name box, upload and
 * download anchors, a container for the endpoint server widget and two form panels. It keeps no
 * state beyond those widgets. The controller drives it through these setters and getters.
 */
package com.branovia.vmanage.server.client.modules.library.backends.form.backend;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.FormPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.vmanage.server.client.commons.widgets.form.text.CustomTextBox;

public class BackendsFormLayout extends Composite {

	@UiField CustomTextBox backendNameField;
	@UiField TextBox pluginName;

	@UiField Anchor uploadBtn;
	@UiField Anchor downloadBtn;
	@UiField FlowPanel endPointServerContainer;
	@UiField FormPanel pluginUploadForm;
	@UiField FormPanel pluginDownloadForm;
	

	interface MyUiBinder extends UiBinder<Widget, BackendsFormLayout> {}
	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

	public BackendsFormLayout() {
		initWidget(uiBinder.createAndBindUi(this));
		// Both forms are hidden because they only carry the upload and download requests.
		pluginUploadForm.setVisible(false);
		pluginDownloadForm.setVisible(false);
	}
	

	/**
	 * Replaces whatever widget the container held before.
	 */
	public void setEndPointServerWidget(Widget widget){
		endPointServerContainer.clear();
		endPointServerContainer.add(widget);
	}
	
	/**
	 * Adds rather than replaces, so each call registers one more click handler.
	 */
	public void setUploadClickHandler(ClickHandler handler) {
		uploadBtn.addClickHandler(handler);
		
	}
	public void setDownloadClickHandler(ClickHandler handler) {
		downloadBtn.addClickHandler(handler);
		
	}

	public FormPanel getPluginUploadForm() {
		return pluginUploadForm;
	}
	
	public FormPanel getPluginDownloadForm() {
		return pluginDownloadForm;
	}

	public void setPluginName(String name) {
		pluginName.setValue(name);
		
	}
	public void clearPluginName() {
		pluginName.setValue("");
		
	}

	public String getBackendName() {
		return backendNameField.getValue();
	}
	
	public void setBackendName(String backendName){
		backendNameField.setValue(backendName);
	}


	public void clearBackendName() {
		backendNameField.setValue("");
	}
	
	public boolean isBackendNameValid(){
		return backendNameField.isValid();
	}


	/**
	 * Only the name field's invalid marking is cleared here; the controller clears the suggest box
	 * itself.
	 */
	public void clearInvalid() {
		backendNameField.clearInvalid();
	}


	/**
	 * Leaves the endpoint server widget untouched; the controller clears that separately.
	 */
	public void clearContent() {
		clearBackendName();
		clearPluginName();
		
	}

}

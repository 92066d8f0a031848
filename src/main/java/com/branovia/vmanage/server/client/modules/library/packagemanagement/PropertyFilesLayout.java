/*
 * Singleton panel that shows the property file table and uploads a file chosen through a hidden
 * multipart form. The create button clicks the hidden file input through JSNI, which opens the
 * file chooser. When the chosen file changes, the form's action is rebuilt from the configured
 * package and the form is posted. configure must run before a file is chosen, because the change
 * handler reads the package.
 */
package com.branovia.vmanage.server.client.modules.library.packagemanagement;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FileUpload;
import com.google.gwt.user.client.ui.FormPanel;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.vmanage.server.client.model.CAgentService;

@Singleton
public class PropertyFilesLayout extends Composite {

	private CreateButtonClickHandler createClickHandler;

	interface MyUiBinder extends UiBinder<Widget, PropertyFilesLayout> {
	}

	private static MyUiBinder uiBinder =
			GWT.create(MyUiBinder.class);

	/**
	 * Provided by the constructor, so it has to be assigned before createAndBindUi, which would
	 * otherwise try to create it.
	 */
	@UiField(provided = true) protected PropertyFileTable table;
	@UiField protected Button createButton;
	@UiField protected FormPanel form;
	private FileUpload fileUpload;
	private CAgentService agentPackage;

	@UiHandler("createButton")
	protected void onCreateScriptButtonClick(ClickEvent event) {
		clickOnInputFile(this.fileUpload.getElement());
	}

	/**
	 * Calls the DOM click method on the file input, so the hidden input opens the browser's file
	 * dialog.
	 */
	private static native void clickOnInputFile(Element elem) /*-{
		elem.click();
	}-*/;

	@Inject
	public PropertyFilesLayout(PropertyFileTable table) {
		this.table =  table;
		initWidget(uiBinder.createAndBindUi(this));

		form.setVisible(false);
		form.setAction("services/fileUpload");
		form.setEncoding(FormPanel.ENCODING_MULTIPART);
		form.setMethod(FormPanel.METHOD_POST);
		this.fileUpload = new FileUpload();
		fileUpload.setName("fileUpload");
		fileUpload.addChangeHandler(new ChangeHandler() {

			@Override
			public void onChange(ChangeEvent event) {
				if (fileUpload.getFilename() != null) {
					// A null uuid becomes an empty value, and packageId is added only when an id
					// exists; for uuid "abc" and id 7 the action is
					// "services/fileUpload?uuid=abc&packageId=7".
					form.setAction("services/fileUpload?uuid=" + Strings.nullToEmpty(agentPackage.getUuid())
							+
							(agentPackage.getId() != null ? "&packageId=" + agentPackage.getId() : "") );
					form.submit();
				}
			}
		});
		form.add(this.fileUpload);
	}

	public void configure(CAgentService agentPackage) {
		this.agentPackage = agentPackage;

	}

	public void setCreateButtonClickHandler(
			CreateButtonClickHandler createScriptClickHandler) {
		this.createClickHandler = createScriptClickHandler;

	}

	public interface CreateButtonClickHandler {
		void createScriptButtoDown();
	}

	public void setCreateButtonEnable(boolean value) {
		createButton.setEnabled(value);
	}

	public interface CancelHandler {
		void cancel();
	}

}

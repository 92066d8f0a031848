/*
 * Uploads an agent package file through a hidden multipart form that posts to
 * services/agentPackageUpload. The FileUpload input is created in code, and selectFileButton
 * clicks it; its change handler shows the file name, checks the ".vai" ending and enables OK only
 * for a valid file. OK disables itself and submits the form. A response of "OK" calls the
 * handler's onOk; anything else re-enables OK and shows an error.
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
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FileUpload;
import com.google.gwt.user.client.ui.FormPanel;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.InputUtils;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.widgets.ErrorDialog;
import com.branovia.vmanage.server.client.widgets.popup.HasWrapperTextBox;

public class AgentPackageUploadPanel extends Composite {

	private static final String actionUrl = "services/agentPackageUpload";
	
	private static final String paramName = "fileUpload";
	
	private static final Binder binder = GWT.create(Binder.class);
	
	private ManagerMessages managerMessages = GinInjector.INSTANCE.getMessages();
	
	@UiField
	public Anchor okButton;
		
	@UiField
	protected FormPanel form;
	
	@UiField
	protected HasWrapperTextBox fileTextBox;
	
	@UiField
	protected Button selectFileButton;
	
	/**
	 * Built in the constructor, not bound from the template, and added to the hidden form as its
	 * only field.
	 */
	protected FileUpload fileUpload;
	
	private Handler handler;
	
	/**
	 * Set through setButtonsHandler; while it is null, OK and cancel do nothing.
	 */
	public interface Handler {
		void onOk();
		void onCancel();
	}
	
	public AgentPackageUploadPanel() {		
		initWidget(binder.createAndBindUi(this));
		form.setVisible(false);
		form.setAction(actionUrl);
		form.setEncoding(FormPanel.ENCODING_MULTIPART);	
		form.setMethod(FormPanel.METHOD_POST);

		fileUpload = new FileUpload();
		fileUpload.setName(paramName);
		fileUpload.addChangeHandler(new ChangeHandler() {
			@Override
			public void onChange(ChangeEvent event) {
				String fullPath = Strings.nullToEmpty(fileUpload.getFilename());
				// Keeps the text after the last backslash, e.g. "C:\dir\agent.vai" becomes
				// "agent.vai"; with no backslash lastIndexOf gives -1 and the whole name is kept.
				int lastIndex = fullPath.lastIndexOf('\\');
				String fileName = fullPath.substring(lastIndex+1);
				fileTextBox.setText(fileName);
				boolean validFile = isValidFile(); 
				if (!validFile) {
					ErrorDialog errorDialog = new ErrorDialog(managerMessages.libraryCantUploadNonVaiLibrary());
					errorDialog.center();
				}
				setApproveButtonEnabled(validFile);
			}
		});
		form.add(fileUpload);
		form.addSubmitCompleteHandler(new FormPanel.SubmitCompleteHandler() {
			public void onSubmitComplete(FormPanel.SubmitCompleteEvent event) {
				// Success only when the trimmed response body is exactly "OK"; a non-empty other
				// body becomes the error text, and an empty one falls back to the default message.
				if (!Strings.isNullOrEmpty(event.getResults()) && event.getResults().trim().equals("OK")) {
					if (handler != null) {
						handler.onOk();
					}
				}
				else {
					setApproveButtonEnabled(true);
					String message = managerMessages.libraryCantUploadNonVaiLibrary();
					if (!Strings.isNullOrEmpty(event.getResults())) {
						message = event.getResults();
					}
					ErrorDialog dialog = new ErrorDialog(message);
					dialog.center();
				}
			}
		});
		
		// The box only shows the chosen name, and OK stays off until a valid file is picked.
		InputUtils.setReadOnly(true, fileTextBox);
		setApproveButtonEnabled(false);
	}
	
	private boolean isValidFile() {
		// The suffix check is case-sensitive, so "agent.VAI" is rejected.
		return !Strings.isNullOrEmpty(fileUpload.getFilename()) && fileUpload.getFilename().endsWith(".vai");
	}
	
	@UiHandler(value={"selectFileButton"})
	protected void handleSelectFileClick(final ClickEvent e) {
		clickOnInputFile(fileUpload.getElement());
	}
	
	@UiHandler("okButton")
	protected void handleOkClick(final ClickEvent e) {
		// Disabling OK before submit means repeat clicks are ignored until the response arrives.
		if (handler != null  && isDataValid() && okButton.isEnabled()) {
			setApproveButtonEnabled(false);
			form.submit();
		}
	}
	
	/**
	 * Uses the element's own click() where available, and otherwise dispatches a synthetic click
	 * mouse event to open the file dialog.
	 */
	private static native void clickOnInputFile(Element element)/*-{		
		if (element.click) {
			element.click();	
		}
		else {
			var evObj = document.createEvent('MouseEvents');
			evObj.initMouseEvent('click', true, true, window, 1, 12, 345, 7, 220, false, false, true, false, 0, null);
			element.dispatchEvent(evObj);
		}
	}-*/;
	
	@UiHandler("cancelButton")
	protected void handleCancelClick(final ClickEvent e) {
		if (handler != null) {
			handler.onCancel();
		}
	}

	private boolean isDataValid() {
		return !Strings.isNullOrEmpty(fileUpload.getFilename());
	}
	
	public void setButtonsHandler(Handler handler) {
		this.handler = handler;
	}
	
	/**
	 * Keeps the grey style in step with the enabled flag that handleOkClick checks.
	 */
	public void setApproveButtonEnabled(boolean enabled) {
		okButton.setEnabled(enabled);
		if (enabled) {
			okButton.removeStyleName("v_but_grey");
		}
		else {
			okButton.addStyleName("v_but_grey");
		}
	}
	
	interface Binder extends UiBinder<Widget, AgentPackageUploadPanel> {	}

}

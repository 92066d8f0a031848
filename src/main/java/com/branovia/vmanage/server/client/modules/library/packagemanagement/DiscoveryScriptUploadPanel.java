/*
 * Lets the user pick a .json discovery script and uploads it through a hidden multipart POST form.
 * Picking a file shows its bare name and enables OK only for a .json name. OK disables itself and
 * submits, and a trimmed server reply of exactly "OK" calls handler.onOk; any other reply shows an
 * error and re-enables OK. Until setButtonsHandler is called, OK and cancel do nothing.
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
import com.branovia.vmanage.server.client.widgets.MainLayout;
import com.branovia.vmanage.server.client.widgets.popup.HasWrapperTextBox;

public class DiscoveryScriptUploadPanel extends Composite {

	interface Binder extends UiBinder<Widget, DiscoveryScriptUploadPanel> {}

	/**
	 * Upload endpoint and the multipart field name the server reads the file from.
	 */
	private static final String actionUrl = "services/discoveryScriptUpload";
	private static final String paramName = "fileUpload";
	private static final Binder binder = GWT.create(Binder.class);

	private ManagerMessages managerMessages = GinInjector.INSTANCE.getMessages();

	@UiField  public Anchor okButton;

	@UiField
	protected FormPanel form;

	@UiField
	protected HasWrapperTextBox fileTextBox;

	@UiField
	protected Button selectFileButton;

	/**
	 * Lives inside the hidden form; the visible select button forwards its click to this input.
	 */
	protected FileUpload fileUpload;

	private Handler handler;

	public DiscoveryScriptUploadPanel() {
		initWidget(binder.createAndBindUi(this));
		form.setVisible(false);
		form.setAction(actionUrl);
		form.setEncoding(FormPanel.ENCODING_MULTIPART);
		form.setMethod(FormPanel.METHOD_POST);
		fileUpload = new FileUpload();
		fileUpload.setName(paramName);
		setDebugIds();

		fileUpload.addChangeHandler(new ChangeHandler() {
			@Override
			public void onChange(final ChangeEvent event) {
				// Keeps only the text after the last backslash, so "dir\a.json" shows "a.json".
				// With no backslash, lastIndexOf gives -1 and substring(0) keeps the whole name.
				String fullPath =  Strings.nullToEmpty(fileUpload.getFilename() );
				int lastIndex = fullPath.lastIndexOf('\\');
				String fileName = fullPath.substring(lastIndex + 1);
				fileTextBox.setText(fileName);
				// Picking a non-.json file shows an error and disables OK.
				boolean validFile = isValidFile();
				if (!validFile) {
					final ErrorDialog errorDialog = new ErrorDialog(managerMessages
							.libraryCantUploadNonJsonLibrary(fileUpload.getFilename()));
					errorDialog.center();
				}
				setApproveButtonEnabled(validFile);
			}
		});

		form.add(fileUpload);

		form.addSubmitCompleteHandler(new FormPanel.SubmitCompleteHandler() {
			@Override
			public void onSubmitComplete(final FormPanel.SubmitCompleteEvent event) {
				// Re-enables OK so the user can retry. The server's text is shown when present;
				// otherwise a generic message naming the file.
				if(Strings.isNullOrEmpty( event.getResults()) || !event.getResults().trim().equals("OK") ) {
					setApproveButtonEnabled(true);
					String message  = managerMessages
							.libraryCantUploadNonJsonLibrary(fileUpload.getFilename());
					if(!Strings.isNullOrEmpty(event.getResults())) { 
						message = event.getResults();
					}
					final ErrorDialog dialog = new ErrorDialog(message );
					dialog.center();
				} else if(handler != null) {
					handler.onOk();
				}
			}
		});
		// Read-only, so the name can only come from the file chooser.
		InputUtils.setReadOnly(true, fileTextBox);
		setApproveButtonEnabled(false);
	}

	private void setDebugIds() {
		MainLayout.setDebugId(okButton, "popup_okButton");
		MainLayout.setDebugId(fileUpload, "popup_fileUpload");
	}

	/**
	 * The suffix test is case-sensitive: "a.JSON" is rejected.
	 */
	private boolean isValidFile() {
		return !Strings.isNullOrEmpty(fileUpload.getFilename()) && fileUpload.getFilename().endsWith(".json");
	}

	@UiHandler(value = { "selectFileButton" })
	protected void handleSelectFileClick(final ClickEvent e) {
		clickOnInputFile(fileUpload.getElement());
	}

	/**
	 * isDataValid checks only that a name exists, and the enabled state carries the .json check.
	 * Disabling before submit blocks a second submission while one is in flight.
	 */
	@UiHandler(value = { "okButton" })
	protected void handleOkClick(final ClickEvent e) {
		if (handler != null && isDataValid() && okButton.isEnabled()) {
			setApproveButtonEnabled(false);
			form.submit();

		}
	}

	private static native void clickOnInputFile(Element element)
	/*-{
        element.click();
    }-*/;

	/**
	 * The cancel button is bound by name from the template.
	 */
	@UiHandler(value = { "cancelButton" })
	protected void handleCancelClick(final ClickEvent e) {
		if (handler != null) {
			handler.onCancel();
		}
	}

	private boolean isDataValid() {
		return !Strings.isNullOrEmpty(fileUpload.getFilename()) ;
	}

	public void setButtonsHandler(final Handler handler) {
		this.handler = handler;
	}

	/**
	 * The grey style is toggled along with the enabled state.
	 */
	public void setApproveButtonEnabled(boolean enabled) {
		okButton.setEnabled(enabled);	
		if(enabled) {
			okButton.removeStyleName("v_but_grey");
		}else {
			okButton.addStyleName("v_but_grey");  
		}
	}

	/**
	 * Supplied through setButtonsHandler. onOk runs only after a successful upload; onCancel runs
	 * on the cancel button.
	 */
	public interface Handler {
		public void onOk();

		public void onCancel();

	}
}

/*
 * Shows a waiting popup and asks the service to prepare a log package. When the file name returns,
 * it hides the popup and starts the download by submitting a hidden POST form whose "path" field
 * carries that name. Failures go to DefaultAsyncCallback's standard handling.
 */
package com.branovia.vmanage.server.client.controllers;

import com.google.gwt.user.client.ui.FormPanel;
import com.google.gwt.user.client.ui.Hidden;
import com.google.gwt.user.client.ui.RootPanel;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.modules.logs.alerts.WaitingForm;
import com.branovia.vmanage.server.client.service.GwtServiceAsync;
import com.branovia.vmanage.server.client.widgets.TitledPopupPanel;

public class GetLogPackageCommand extends AbstractCommand {
	private ManagerMessages messages = GinInjector.INSTANCE.getMessages();

	private static final String DOWNLOAD_FILE_SERVLET_PATH = "services/fileDownload";

	private GwtServiceAsync service;

	public GetLogPackageCommand(GwtServiceAsync service) {
		this.service = service;
	}

	@Override
	public void execute() {
		final WaitingForm waitingForm = new WaitingForm(
				messages.controllersCreatingLogService());
		final TitledPopupPanel dialog = new TitledPopupPanel(messages.logWaiting());
		// Closing the waiting form hides the popup. The success handler later uses the popup's
		// attached state to tell whether the user has already cancelled.
		waitingForm.addCloseHandler(new WaitingForm.CloseHandler() {

			@Override
			public void close() {
				dialog.hide();

			}
		});
		dialog.setWidget(waitingForm);
		dialog.center();
		
		service.prepareLogPackage(new DefaultAsyncCallback<String>() {
			@Override
			public void onSuccess(final String fileName) {
				// If the popup was closed before the result arrived, the download is not started.
				if (!dialog.isAttached()) {
					return;
				}
				
				dialog.hide();
				// create the form
				FormPanel formPanel = new FormPanel();
				RootPanel.get().add(formPanel);
				formPanel.setMethod(FormPanel.METHOD_POST);
				formPanel.setAction(DOWNLOAD_FILE_SERVLET_PATH);

				Hidden field = new Hidden();
				field.setName("path");
				field.setValue(fileName);
				formPanel.add(field);
				formPanel.submit();
			}
		});
	}

	@Override
	public String getName() {
		// Reads the label from messages on each call rather than caching it.
		return messages.controllersPrepareLogService();
	}

}

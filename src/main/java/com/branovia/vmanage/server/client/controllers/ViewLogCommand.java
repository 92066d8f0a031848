/*
 * A command that opens a centered popup showing the manager log and loads portions of it from the
 * service. The first request passes -1 as the start byte, and the form's refresh handler supplies
 * the start byte for later requests. Each result is handed to setManagerLog, and closing the form
 * hides the dialog.
 */
package com.branovia.vmanage.server.client.controllers;

import com.google.gwt.user.client.ui.PopupPanel;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.model.CLogPortion;
import com.branovia.vmanage.server.client.modules.logs.alerts.ManagerLogForm;
import com.branovia.vmanage.server.client.service.GwtServiceAsync;
import com.branovia.vmanage.server.client.widgets.TitledPopupPanel;

public class ViewLogCommand extends AbstractCommand {
	
	private final ManagerMessages messages = GinInjector.INSTANCE.getMessages();
	private final GwtServiceAsync service;
	

	public ViewLogCommand(GwtServiceAsync service){
		this.service = service;
	}
	
	@Override
	public void execute() {
		final ManagerLogForm logForm = new ManagerLogForm();
		final PopupPanel dialog = new TitledPopupPanel(messages.managerLogs());
		// The request goes out before the dialog is shown, and its result fills the form
		// asynchronously.
		update(-1, logForm);
		logForm.addCloseHandler(event -> dialog.hide());
		dialog.setWidget(logForm);
		dialog.center();
		logForm.addRefreshHandler(startByte -> update(startByte, logForm));				

	}

	/**
	 * Only onSuccess is overridden, so failures go to DefaultAsyncCallback's handling.
	 */
	private void update(long startByte, final ManagerLogForm logForm) {
		service.getManagerLog(startByte, new DefaultAsyncCallback<CLogPortion>() {

			@Override
			public void onSuccess(CLogPortion result) {
				logForm.setManagerLog(result);
				
			}
		});
		
	}

	@Override
	public String getName() {
		return messages.controllersViewManagerLogs();
	}
	

}

/*
 * Admin-only command that shows a centred popup holding the discovery script upload panel; both
 * the OK and Cancel buttons of that panel just hide the popup.
 */
package com.branovia.vmanage.server.client.modules.library.commands;

import com.branovia.vmanage.server.client.commons.CommonResources;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.controllers.AbstractCommand;
import com.branovia.vmanage.server.client.controllers.Permissions;
import com.branovia.vmanage.server.client.modules.library.packagemanagement.DiscoveryScriptUploadPanel;
import com.branovia.vmanage.server.client.widgets.TitledPopupPanel;

public class UploadDiscoveryScriptCommand extends AbstractCommand {

	/**
	 * Resolved once when the class loads, while getName fetches the messages on every call.
	 */
	private static ManagerMessages messages = GinInjector.INSTANCE.getMessages();

	@Override
	public String getName() {
		return GinInjector.INSTANCE.getMessages().controllersUploadDiscoveryScript();
	}

	@Override
	public boolean isEnabled() {
		return Permissions.isAdminUser();
	}

	@Override
	public void execute() {
		// Permission is checked again at execution, so running the command as a non-admin does
		// nothing even when it is invoked directly.
		if (isEnabled()) {
			// Declared final so the anonymous button handler can hide this same popup.
			final TitledPopupPanel popup = new TitledPopupPanel(messages.libraryNewDiscoveryScript());
			DiscoveryScriptUploadPanel panel = new DiscoveryScriptUploadPanel();
			panel.setButtonsHandler(new DiscoveryScriptUploadPanel.Handler() {
				@Override
				public void onOk() {
					popup.hide();
				}

				@Override
				public void onCancel() {
					popup.hide();
				}
			});
			popup.setWidget(panel);
			popup.addStyleName(CommonResources.INSTANCE.css().standardPopup());
			popup.center();
		}
	}

}

/*
 * Shows a titled popup containing a single message with a close control that hides the dialog.
 */
package com.branovia.vmanage.server.client.widgets;

import com.google.gwt.user.client.ui.ProvidesResize;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;

public class InfoDialog extends TitledPopupPanel implements ProvidesResize {
	private static final ManagerMessages messages = GinInjector.INSTANCE.getMessages();
	private final MessageDialogContent cnt;

	public InfoDialog(String message) {
		// Uses the default information title from the shared messages.
		this(messages.baseInformation(), message);
	}

	public InfoDialog(String title, String message) {
		super(title);
		this.cnt = new MessageDialogContent();
		cnt.setMessage(message);
		// Passes true to hide, marking the close as automatic for any close handlers.
		cnt.addCloseHandler(event -> hide(true));

		add(cnt);
	}

	public MessageDialogContent getMessageDialogContent() {
		return cnt;
	}

}

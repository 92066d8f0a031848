/*
 * Shows a panel holding the user directory widget followed by the user widget.
 */
package com.branovia.vmanage.server.client.activities;

import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.AcceptsOneWidget;

public class UserActivity extends AbstractActivity {

	private AbsolutePanel container = null;

	@Override
	public void start(AcceptsOneWidget panel, EventBus eventBus) {
		// The panel is built only on the first start of this instance; later starts reuse it
		// without adding the widgets again.
		if (container == null) {
			container = new AbsolutePanel();
			container.setStyleName("users_main_alt");
			container.add(injector.getUserDirectoryController().getWidget());
			container.add(injector.getUserController().getWidget());
		}
		
		panel.setWidget(container);

	}

}

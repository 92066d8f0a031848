/*
 * On start, puts the injector's dashboard layout in the panel; stopping keeps the base no-op.
 */
package com.branovia.vmanage.server.client.activities;

import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.ui.AcceptsOneWidget;

public class DashboardActivity extends AbstractActivity {

	@Override
	public void start(AcceptsOneWidget panel, EventBus eventBus) {
		panel.setWidget(injector.getDashboardLayout());
	}

}

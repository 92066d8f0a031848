/*
 * Base for table pages driven by a PageConfigurableTableController. start runs the onStart hook,
 * shows the controller's widget, marks the tab active and starts periodic refresh; onStop undoes
 * the last two. getController is called on every step, so it must keep returning the same
 * controller.
 */
package com.branovia.vmanage.server.client.activities;

import com.google.gwt.activity.shared.Activity;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.controllers.PageConfigurableTableController;

public abstract class AbstractPageActivity  implements Activity  {
	protected static final GinInjector injector = GinInjector.INSTANCE;
	
	protected abstract PageConfigurableTableController getController();
	
	@Override
	public String mayStop() {
		return null;
	}

	@Override
	public void onCancel() {
	}
	
	@Override
	public void start(AcceptsOneWidget panel, EventBus eventBus) {
		onStart(panel);
		// VmsActivity sets its own composite panel in onStart; setting the controller widget here
		// would replace that panel.
		if (!(this instanceof VmsActivity)) {
			panel.setWidget(getController().getWidget());
		}
		setIsActive(true);
		getController().startPeriodicRefresh();
	}

	private void setIsActive(boolean isActive) {
		getController().setActiveTab(isActive);
	}

	@Override
	public void onStop() {
		setIsActive(false);
		getController().stopPeriodicRefresh();
	}
	
	/**
	 * Hook run before the widget is placed; it is empty by default.
	 */
	public void onStart(AcceptsOneWidget panel) {
	}
}

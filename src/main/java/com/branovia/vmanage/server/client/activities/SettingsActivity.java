/*
 * Shows the settings layout opened at the section held by the place, then calls its onStart. On
 * stop, it calls the layout's onStop through its ActivatableController type. Both methods fetch
 * the controller from the injector each time, so they rely on it returning the same instance.
 */
package com.branovia.vmanage.server.client.activities;

import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.branovia.vmanage.server.client.modules.settings.ActivatableController;
import com.branovia.vmanage.server.client.modules.settings.SettingsLayoutController;
import com.branovia.vmanage.server.client.places.SettingsPlace;

public class SettingsActivity extends AbstractActivity {

	private SettingsPlace place;


	public SettingsActivity(SettingsPlace place) {

		this.place = place;

	}

	@Override
	public void onStop() {
		ActivatableController layoutController = getSettingsLayoutController();
		layoutController.onStop();
	}
	
	@Override
	public void start(AcceptsOneWidget panel, EventBus eventBus) {
		SettingsLayoutController layoutController = getSettingsLayoutController();
		// The section is chosen before the widget is attached and started.
		layoutController.setSection(place.getSection());

		panel.setWidget(layoutController.getWidget());

		layoutController.onStart();
	}

	private SettingsLayoutController getSettingsLayoutController() {
		return injector.getSettingsLayoutController();
	}

}

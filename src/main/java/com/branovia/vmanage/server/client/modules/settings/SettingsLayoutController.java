/*
 * Top-level controller for the settings page. It owns the singleton SettingsLayout and turns menu
 * clicks into navigation to a SettingsPlace. On setSection it takes that section's controller from
 * the injector and mounts its widget. Start and stop calls are passed on to whichever controller
 * is current.
 */
package com.branovia.vmanage.server.client.modules.settings;

import com.google.gwt.place.shared.PlaceController;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.places.SettingsPlace;

@Singleton
public class SettingsLayoutController implements ActivatableController {

	private SettingsLayout layout;
	private PlaceController placeController;

	final GinInjector injector = GinInjector.INSTANCE;

	public ActivatableController currentController;

	@Inject
	public SettingsLayoutController(SettingsLayout layout, PlaceController pc) {
		this.layout = layout;
		this.placeController = pc;
		// A click only asks the PlaceController to go to the section's place; the highlight and
		// content change only when setSection is called.
		layout.setMenuClickHandler(new SettingsLayout.MenuClickHandler() {

			@Override
			public void clicked(SettingsPlace.Section section) {
				placeController.goTo(new SettingsPlace(section));
			}
		});
	}

	@Override
	public IsWidget getWidget() {
		return layout;
	}

	public void setSection(SettingsPlace.Section section) {
		layout.setMenuSection(section);

		// A null section throws NullPointerException at the switch, and a constant not listed here
		// leaves currentController on the previous section's controller.
		switch (section) {
		case snmp:
			currentController = injector.getSettingsSNMPController();
			break;
		case syslog:
			currentController = injector.getSettingsSysylogController();
			break;
		case mailLog:
			currentController = injector.getSettingsEMailLogController();
			break;
		case other:
			currentController = injector.getSettingsOtherController();
			break;
		case email:
			currentController = injector.getSettingsEmailController();
			break;
		case serverAccess:
			currentController = injector.getSettingsServerAccessController();
			break;
		case endpoints:
			currentController = injector.getDiscoverySourcesController();
			break;
		case server_push:
			currentController = injector.getCredentialsController();
			break;
		case throttling:
			currentController = injector.getSettingsThrottlingController();
			break;
		}

		if (currentController != null) {
			layout.setWidget(currentController.getWidget());
		}
	}

	/**
	 * onStop acts on whatever controller is current, so it must run before setSection replaces the
	 * controller, or the old one is never stopped.
	 */
	@Override
	public void onStop() {
		if (currentController != null) {
			currentController.onStop();
		}
	}

	@Override
	public void onStart() {
		if (currentController != null) {
			currentController.onStart();
		}
	}

	public static final String SETTINGS_TAB_PREFIX_DEBUG_ID = "settingsTab_";
}

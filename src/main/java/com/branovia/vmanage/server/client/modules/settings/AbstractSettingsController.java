/*
 * Base for settings-section controllers that keeps a SystemSettings copy in step with the server
 * and pushes it into a SettingsLayout. The constructor fetches the settings once and then listens
 * on the bus for RefreshGwtEvent, refetching whenever a refresh of type SETTINGS arrives. Each
 * fetch result replaces the settings field and is passed to the layout's fillSettings. The start
 * and stop hooks do nothing here.
 */
package com.branovia.vmanage.server.client.modules.settings;

import com.google.gwt.event.shared.EventBus;
import com.branovia.model.shared.RefreshEventType;
import com.branovia.model.shared.SystemSettings;
import com.branovia.vmanage.server.client.controllers.DefaultAsyncCallback;
import com.branovia.vmanage.server.client.events.RefreshGwtEvent;
import com.branovia.vmanage.server.client.service.GwtServiceAsync;

public abstract class AbstractSettingsController implements ActivatableController {

	protected SystemSettings settings;

	protected GwtServiceAsync service;

	protected com.branovia.vmanage.server.client.modules.settings.commons.SettingsLayout layout;

	protected AbstractSettingsController(SystemSettings settings,
			GwtServiceAsync service, EventBus bus,
			com.branovia.vmanage.server.client.modules.settings.commons.SettingsLayout layout) {
		this.settings = settings;
		this.service = service;
		this.layout = layout;
		// This runs from the constructor, so a subclass's own fields are not yet initialised when
		// the request goes out; the reply arrives later through the callback.
		getSystemProperties();
		setupEventBusHandlers(bus);
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onStart() {
	}

	@Override
	public com.branovia.vmanage.server.client.modules.settings.commons.SettingsLayout getWidget() {
		return layout;
	}

	private void setupEventBusHandlers(EventBus bus) {
		bus.addHandler(RefreshGwtEvent.TYPE, new RefreshGwtEvent.Handler() {
			@Override
			public void onRefresh(RefreshGwtEvent event) {
				if (RefreshEventType.SETTINGS.equals(event.getEventType())) {
					getSystemProperties();
				}
			}
		});
	}

	private void getSystemProperties() {
		service.getSettingProperties(new DefaultAsyncCallback<SystemSettings>() {

			@Override
			public void onSuccess(SystemSettings result) {
				settings = result;
				getWidget().fillSettings(result);
			}
		});

	}
}

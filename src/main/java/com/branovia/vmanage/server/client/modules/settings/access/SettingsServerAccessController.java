/*
 * Controls the server access settings section: it shows the connector communication mode from the
 * settings repository and opens a dialog to change it. Between onStart and onStop it is registered
 * as a repository listener, and each onModelChanged stores the settings and refills the layout.
 * The edit button builds a fresh form in a popup, filled from the stored settings. Save sends the
 * service a SystemSettings that carries only the new mode, then closes the dialog.
 */
package com.branovia.vmanage.server.client.modules.settings.access;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.model.shared.ConnectorCommunication;
import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.model.shared.SystemSettings;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.controllers.DefaultAsyncCallback;
import com.branovia.vmanage.server.client.modules.settings.ActivatableController;
import com.branovia.vmanage.server.client.repository.ModelChangeListener;
import com.branovia.vmanage.server.client.repository.SystemSettingsRepository;
import com.branovia.vmanage.server.client.widgets.TitledPopupPanel;

@Singleton
public class SettingsServerAccessController implements ModelChangeListener<SystemSettings>, ActivatableController {

	private static ManagerMessages messages = GinInjector.INSTANCE.getMessages();
	private SettingsServerAccessLayout layout;
	private SystemSettings settings;
	private SystemSettingsRepository systemSettingsRepository;

	@Inject
	public SettingsServerAccessController(SettingsServerAccessLayout layout, SystemSettingsRepository systemSettingsRepository) {
		this.layout = layout;
		this.systemSettingsRepository = systemSettingsRepository;
		layout.addEditButtonHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				editConfiguration();
			}
		});
	}

	/**
	 * Requires onModelChanged to have run at least once; until then settings is null and reading
	 * its mode throws.
	 */
	private void editConfiguration() {
		final EditServerAccessSettingsForm form = new EditServerAccessSettingsForm();
		final TitledPopupPanel dialog = new TitledPopupPanel(messages.settingsServerAccessProperties());
		dialog.setWidget(form);
		form.fillForm(settings.getConnectorCommunication());
		form.setHandler(new EditServerAccessSettingsForm.Handler() {
			@Override
			public void save(ConnectorCommunication value) {
				// Only the connector mode is set on this new object; its other fields keep
				// whatever defaults SystemSettings gives them.
				SystemSettings properties = new SystemSettings();
				properties.setConnectorCommunication(value);
				GinInjector.INSTANCE.getService().saveSettingProperties(properties, new DefaultAsyncCallback<Void>());
				// The dialog closes without waiting for the reply, and the shown mode changes only
				// when onModelChanged is next called.
				dialog.hide();
			}

			@Override
			public void cancel() {
				dialog.hide();
			}
		});
		dialog.center();
	}

	@Override
	public IsWidget getWidget() {
		return layout;
	}

	@Override
	public void onModelChanged(SystemSettings csProperties, RefreshEventDetails details) {
		settings = csProperties;
		layout.fillSettings(csProperties);
	}

	@Override
	public void onStop() {
		systemSettingsRepository.removeListener(this);
	}

	@Override
	public void onStart() {
		systemSettingsRepository.addListener(this);
	}

}

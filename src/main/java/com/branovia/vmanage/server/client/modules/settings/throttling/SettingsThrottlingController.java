/*
 * Controller for the CPU throttling section of the settings. While started, it listens to the
 * settings repository, and each change resolves three values: engage percentage, engage period and
 * disengage period. Any setting left empty falls back to the agent package default, and the
 * resolved values are kept in fields and shown in the layout. The edit button opens a popup form
 * seeded from those same fields, and its save sends only the three throttling values to the
 * server.
 */
package com.branovia.vmanage.server.client.modules.settings.throttling;

import com.google.common.base.Strings;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.model.shared.SystemSettings;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.controllers.DefaultAsyncCallback;
import com.branovia.vmanage.server.client.model.commons.CProperty;
import com.branovia.vmanage.server.client.modules.settings.ActivatableController;
import com.branovia.vmanage.server.client.repository.ModelChangeListener;
import com.branovia.vmanage.server.client.repository.SystemSettingsRepository;
import com.branovia.vmanage.server.client.service.GwtServiceAsync;
import com.branovia.vmanage.server.client.widgets.TitledPopupPanel;
import com.branovia.vmanage.server.shared.CAgentPackageDefaults;

import java.util.Map;

@Singleton
public class SettingsThrottlingController implements ModelChangeListener<SystemSettings>, ActivatableController {

	private static final ManagerMessages messages = GinInjector.INSTANCE.getMessages();

	private final SettingsThrottlingLayout layout;
	private final SystemSettingsRepository settingsRepository;
	private final GwtServiceAsync service;
	
	/**
	 * Last resolved values, written by onModelChanged and read by editConfiguration to seed the
	 * form; they stay null until the first model change.
	 */
	private String engageTotalCpuMachinePrecentage;
	private String engageTotalCpuMachinePeriod;
	private String disengageTotalCpuMachinePeriod;

	@Inject
	public SettingsThrottlingController(final SettingsThrottlingLayout layout, final SystemSettingsRepository settingsRepository, final GwtServiceAsync service) {
		this.layout = layout;
		this.settingsRepository = settingsRepository;
		this.service = service;
		// The layout is a singleton, so this handler is registered once, when the controller is
		// built.
		this.layout.addEditClickHandler(event -> editConfiguration());
	}

	@Override
	public void onStop() {
		settingsRepository.removeListener(this);
	}

	@Override
	public void onStart() {
		settingsRepository.addListener(this);
	}

	@Override
	public IsWidget getWidget() {
		return layout;
	}

	@Override
	public void onModelChanged(final SystemSettings model, final RefreshEventDetails details) {
		// Defaults are looked up by key in the agent package property map, for use with any
		// setting that is empty.
		final Map<String, CProperty> defaultProperties = CAgentPackageDefaults.getDefaultProperties();
		engageTotalCpuMachinePrecentage = getValue(model.getEngageTotalCpuMachinePrecentage(), defaultProperties.get("cpu_utiliz_below"));
		engageTotalCpuMachinePeriod = getValue(model.getEngageTotalCpuMachinePeriod(), defaultProperties.get("cpu_utiliz_period"));
		disengageTotalCpuMachinePeriod = getValue(model.getDisengageTotalCpuMachinePeriod(), defaultProperties.get("cpu_disengage_period"));
		layout.configure(engageTotalCpuMachinePrecentage, engageTotalCpuMachinePeriod, disengageTotalCpuMachinePeriod);
	}

	/**
	 * Returns the stored setting unless it is null or empty, in which case the default property's
	 * value is used; a null percentage yields the cpu_utiliz_below default, while "80" is kept as
	 * it is.
	 */
	private String getValue(String settingsValue, CProperty agentPropertyValue) {
		String value = settingsValue;
		if (Strings.isNullOrEmpty(value)) {
			value = agentPropertyValue.getValue();
		}
		return value;
	}

	private void editConfiguration() {
		ThrottlingSettingsForm form = new ThrottlingSettingsForm();
		final TitledPopupPanel popup = new TitledPopupPanel(messages.settingsThrottlingPopupName());
		popup.setWidget(form);
		form.configure(engageTotalCpuMachinePrecentage, engageTotalCpuMachinePeriod, disengageTotalCpuMachinePeriod);
		form.setHandler(new ThrottlingSettingsForm.Handler() {

			@Override
			public void save(final String newEngageTotalCpuMachinePrecentageValue, final String newEngageTotalCpuMachinePeriodValue, final String newDisengageTotalCpuMachinePeriodValue) {
				// The popup is hidden before the save request is sent, and the outcome is left to
				// the default callback.
				popup.hide();
				// A fresh SystemSettings carries only the three throttling values.
				final SystemSettings properties = new SystemSettings();
				properties.setEngageTotalCpuMachinePrecentage(newEngageTotalCpuMachinePrecentageValue);
				properties.setEngageTotalCpuMachinePeriod(newEngageTotalCpuMachinePeriodValue);
				properties.setDisengageTotalCpuMachinePeriod(newDisengageTotalCpuMachinePeriodValue);
				service.saveSettingProperties(properties, new DefaultAsyncCallback<>());
			}

			@Override
			public void cancel() {
				popup.hide();
			}
		});
		popup.center();
	}

}

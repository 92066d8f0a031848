/*
 * Owns one popup that hosts the alert configuration form and handles the form's outcomes: save
 * sends the settings to the service and hides the popup, cancel hides it, and a blocked save opens
 * a warning dialog. The controller listens to the settings repository and reconfigures the form on
 * each change. It keeps the latest settings so that showAlertForm can refill the form every time
 * it opens, which drops any unsaved edits.
 */
package com.branovia.vmanage.server.client.modules.logs.alerts;

import com.google.gwt.user.client.ui.PopupPanel;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.model.shared.SystemSettings;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.controllers.DefaultAsyncCallback;
import com.branovia.vmanage.server.client.repository.ModelChangeListener;
import com.branovia.vmanage.server.client.repository.SystemSettingsRepository;
import com.branovia.vmanage.server.client.service.GwtServiceAsync;
import com.branovia.vmanage.server.client.widgets.ErrorDialog;
import com.branovia.vmanage.server.client.widgets.TitledPopupPanel;

@Singleton
public class LogAlertsController implements ModelChangeListener<SystemSettings> {

	private static final ManagerMessages messages = GinInjector.INSTANCE.getMessages();

	private final PopupPanel alertsPopup = new TitledPopupPanel(messages.logAlerts());
	private final ConfigureAlertsForm alertsForm = new ConfigureAlertsForm();
	private SystemSettings model;

	@Inject
	public LogAlertsController(final GwtServiceAsync service, final SystemSettingsRepository settingsRepository) {

		alertsPopup.setWidget(alertsForm);

		alertsForm.setHandler(new ConfigureAlertsForm.Handler() {

			@Override
			public void save(SystemSettings properties) {
				// The popup hides at once without waiting for the async result, and the
				// DefaultAsyncCallback receives the outcome.
				service.saveSettingProperties(properties, new DefaultAsyncCallback<>());
				alertsPopup.hide();
			}

			@Override
			public void cancel() {
				alertsPopup.hide();
			}

			@Override
			public void onCantSave(String error) {
				// The popup stays open behind the dialog, so the user can change the selection and
				// try again.
				ErrorDialog dialog = new ErrorDialog(messages.baseWarning(), error, null);
				dialog.center();
			}
		});

		settingsRepository.addListener(this);
	}

	public void showAlertForm() {
		alertsPopup.center();
		// Until the repository reports a model there is nothing to load, so the form keeps
		// whatever it last showed.
		if (model != null) {
			alertsForm.configure(model);
		}
	}

	@Override
	public void onModelChanged(SystemSettings model, RefreshEventDetails refreshEventDetails) {
		this.model = model;
		alertsForm.configure(model);
	}
}

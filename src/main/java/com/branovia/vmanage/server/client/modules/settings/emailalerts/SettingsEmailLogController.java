/*
 * Drives the email log settings panel: shows the current system settings and edits the log
 * recipient list and its enable flag in a popup. While started, it listens to
 * SystemSettingsRepository, and each change caches the settings and redraws the layout. The edit
 * button creates a new form and popup filled from the cached settings. The inner handler then
 * turns the form's test and save requests into GwtServiceAsync calls and closes or marks the popup
 * based on the reply.
 */
package com.branovia.vmanage.server.client.modules.settings.emailalerts;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.model.shared.ConnectionStatus;
import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.model.shared.SystemSettings;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.controllers.DefaultAsyncCallback;
import com.branovia.vmanage.server.client.modules.settings.ActivatableController;
import com.branovia.vmanage.server.client.repository.ModelChangeListener;
import com.branovia.vmanage.server.client.repository.SystemSettingsRepository;
import com.branovia.vmanage.server.client.service.GwtServiceAsync;
import com.branovia.vmanage.server.client.widgets.TitledPopupPanel;

@Singleton
public class SettingsEmailLogController implements ModelChangeListener<SystemSettings>, ActivatableController
{
	private static ManagerMessages messages = GinInjector.INSTANCE.getMessages();
	private SettingsEmailLogLayout layout;
	private SystemSettingsRepository settingsRepository;
	private GwtServiceAsync service;

	/**
	 * Last settings received through onModelChanged; editConfiguration reads it, so an edit click
	 * before the first model event would have nothing to fill the form from.
	 */
	private SystemSettings settings;
	/**
	 * Replaced on every edit, so the inner handler always acts on the most recently opened form
	 * and popup.
	 */
	private EmailLogSettingsForm form;
	private TitledPopupPanel popup;

	@Inject
	public SettingsEmailLogController(SettingsEmailLogLayout layout, SystemSettingsRepository settingsRepository, GwtServiceAsync service)
	{
		this.layout = layout;
		this.settingsRepository = settingsRepository;
		this.service = service;

		layout.addEditClickHandler(new ClickHandler()
		{
			@Override
			public void onClick(ClickEvent event)
			{
				editConfiguration();
			}
		});
	}

	@Override
	public void onStop()
	{
		settingsRepository.removeListener(this);
	}

	@Override
	public void onStart()
	{
		settingsRepository.addListener(this);
	}

	@Override
	public IsWidget getWidget()
	{
		return layout;
	}

	@Override
	public void onModelChanged(SystemSettings model, RefreshEventDetails details)
	{
		this.settings = model;
		// The layout redraws from the full settings object each time, with no comparison to the
		// previous one.
		layout.configure(settings);
	}

	private void editConfiguration()
	{
		form = new EmailLogSettingsForm();
		popup = new TitledPopupPanel(messages.emailLogLoggingParameters());
		popup.setWidget(form);
		// The form is filled before the handler is set, so no click can reach a handler while the
		// fields are still empty.
		form.configure(settings.getRawLogEmailsList(), settings.getMailLogEnabled(), settings.getMailEnabled());
		form.setHandler(new EmailLogSettingsFormHandler());
		popup.center();
	}

	private class EmailLogSettingsFormHandler implements EmailLogSettingsForm.Handler
	{
		@Override
		public void test(String emailsList)
		{
			// Shows a panel built with a null status while the request is in flight; the callback
			// then replaces it.
			form.updateConnectionStatus(null);
			service.testEmail(emailsList, new DefaultAsyncCallback<ConnectionStatus>()
			{
				@Override
				public void onSuccess(ConnectionStatus result)
				{
					form.updateConnectionStatus(result);
				}

				@Override
				public void onFailureDo(Throwable caught)
				{
					// Any failure of the call itself is shown as ERROR, the same as a failed
					// delivery.
					form.updateConnectionStatus(ConnectionStatus.ERROR);
				}
			});
		}

		@Override
		public void save(String emailsList, Boolean enabled)
		{
			// Sends a new settings object with only the two log fields set, rather than the cached
			// full settings.
			SystemSettings properties = new SystemSettings();
			properties.setRawLogEmailsList(emailsList);
			properties.setMailLogEnabled(enabled);

			service.saveSettingProperties(properties, new DefaultAsyncCallback<Void>()
			{
				@Override
				public void onSuccess(Void result)
				{
					popup.hide();
				}

				@Override
				public void onFailureDo(Throwable caught)
				{
					// On failure the popup stays open and the address field is marked invalid, so
					// the user can correct it and retry.
					form.setEmailsFieldStyle(false);
				}
			});
		}

		@Override
		public void cancel()
		{
			popup.hide();
		}
	}

}

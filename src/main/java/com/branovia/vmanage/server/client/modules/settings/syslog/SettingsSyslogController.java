/*
 * Controller for the syslog section of the settings. It owns the read-only layout, opens an edit
 * popup from the layout's button, and sends saves and connection tests to the server through the
 * async service. It listens to the settings repository only between onStart and onStop, and each
 * model update stores the latest SystemSettings and refreshes the layout. The popup's form is
 * filled from that stored copy, so the edit button relies on at least one model change having
 * arrived first.
 */
package com.branovia.vmanage.server.client.modules.settings.syslog;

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
public class SettingsSyslogController implements ModelChangeListener<SystemSettings>, ActivatableController {

	private static ManagerMessages messages = GinInjector.INSTANCE.getMessages();
	
	private SettingsSyslogLayout layout;
	private GwtServiceAsync service;
	private SystemSettings settings;	
	private SystemSettingsRepository systemSettingsRepository;

	/**
	 * Form and dialog are replaced each time the edit button is clicked, and the inner handler
	 * reads these fields, so it always acts on the most recently opened popup.
	 */
	private EditSyslogConfigForm form;

	private TitledPopupPanel dialog;

	@Inject
	public SettingsSyslogController(SettingsSyslogLayout layout, final GwtServiceAsync service, final SystemSettingsRepository systemSettingsRepository) {
		this.layout = layout;
		this.service = service;	
		this.systemSettingsRepository = systemSettingsRepository;
		layout.setSyslogConfigurationButtonHandler(new ClickHandler()
		{
			@Override
			public void onClick(ClickEvent event) {
				editSyslogConfiguration();				
			}
		});		
	}
	
	private void editSyslogConfiguration() {
		this.form = new EditSyslogConfigForm();
		this.dialog = new TitledPopupPanel(messages.settingsSyslogServerParameters());
		this.dialog.setWidget(form);
		// Values come from the settings kept by onModelChanged, not from a fresh server call.
		this.form.fillForm(this.settings.getSyslogIp(), this.settings.getSyslogPort(), this.settings.getSyslogEnabled());
		this.form.setHandler(new EditSyslogConfigFormHandler());
		this.dialog.center();		
	}

	private class EditSyslogConfigFormHandler implements EditSyslogConfigForm.Handler{

		@Override
		public void save(String syslogIp, Integer syslogPort, Boolean syslogEnabled) {
			// Only the three syslog setters are called on a new SystemSettings object before it is
			// sent.
			SystemSettings properties = new SystemSettings();
			properties.setSyslogEnabled(syslogEnabled);
			properties.setSyslogIp(syslogIp);
			properties.setSyslogPort(syslogPort);
			SettingsSyslogController.this.service.saveSettingProperties(properties , new DefaultAsyncCallback<>());
			// The dialog closes at once, without waiting for the save callback.
			SettingsSyslogController.this.dialog.hide();
		}

		@Override
		public void test(String syslogIp, Integer syslogport) {			
			// Before the request is sent, the result slot shows a panel built from a null status,
			// which replaces any earlier result.
			SettingsSyslogController.this.form.updateConnectionStatus(null);	
			SettingsSyslogController.this.service.testSyslog(syslogIp, syslogport , new DefaultAsyncCallback<ConnectionStatus>(){
				
				@Override
				public void onSuccess(ConnectionStatus result) {
					SettingsSyslogController.this.form.updateConnectionStatus(result);
				}

				@Override
				public void onFailureDo(Throwable caught) {
					// A failed call is shown as ERROR in the same panel, so the user sees a result
					// either way.
					SettingsSyslogController.this.form.updateConnectionStatus(ConnectionStatus.ERROR);					
				}					
			});			
		}		
	
		@Override
		public void cancel() {
			SettingsSyslogController.this.dialog.hide();			
		}
	}

	@Override
	public IsWidget getWidget() {
		return layout;
	}

	@Override
	public void onModelChanged(SystemSettings model, RefreshEventDetails details) {
		this.settings = model;
		this.settings = model;
		layout.fillSettings(model);
	}

	@Override
	public void onStop() {
		
		// After this call, model changes no longer update the layout or the stored settings.
		this.systemSettingsRepository.removeListener(this);
	}

	@Override
	public void onStart() {
		this.systemSettingsRepository.addListener(this);
	}

}

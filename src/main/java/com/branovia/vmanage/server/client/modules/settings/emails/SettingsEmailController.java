/*
 * Opens the mail-settings edit dialog when the layout's edit button is clicked and sends the
 * edited values to the server. The constructor passes the injected settings, service, bus and
 * layout to the base controller and wires the button. Each click builds a new form inside a titled
 * popup, fills it from the shared settings object, and installs cancel and save handlers that
 * close the popup.
 */
package com.branovia.vmanage.server.client.modules.settings.emails;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.EventBus;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.model.shared.SystemSettings;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.controllers.DefaultAsyncCallback;
import com.branovia.vmanage.server.client.modules.settings.AbstractSettingsController;
import com.branovia.vmanage.server.client.service.GwtServiceAsync;
import com.branovia.vmanage.server.client.widgets.TitledPopupPanel;

@Singleton
public class SettingsEmailController extends AbstractSettingsController {

	private static ManagerMessages messages = GinInjector.INSTANCE.getMessages();

	@Inject
	public SettingsEmailController(SettingsEmailLayout layout, final GwtServiceAsync service, final SystemSettings settings, final EventBus bus) {
		super(settings, service, bus, layout);
		layout.setMailingConfigurationButtonHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				editMailConfiguration();
			}
		});
	}

	private void editMailConfiguration() {
		final EditMailConfigurationForm form = new EditMailConfigurationForm();
		final TitledPopupPanel dialog = new TitledPopupPanel(messages.settingsMailingParameters());
		dialog.setWidget(form);
		// Mail is shown as enabled unless the stored flag is explicitly FALSE, so a null flag
		// opens the form switched on.
		form.fillForm(settings.getMailSmtpHost(), settings.getMailSmtpPort(),
				settings.getMailUseSsl(), settings.getMailSslCertificateCheck(),
				settings.getMailDomainName(), settings.getMailUsername(),
				settings.getMailPassword(), settings.getMailAttachmentEncryptEnabled(),
				settings.getZipEncryptionPassword(), settings.getZipPasswordChangedTime(),
				!Boolean.FALSE.equals(settings.getMailEnabled()));
		form.setCancelHandler(new EditMailConfigurationForm.CancelHandler() {
			@Override
			public void cancel() {
				dialog.hide();
			}
		});
		form.setSaveHandler(new EditMailConfigurationForm.SaveHandler() {
			@Override
			public void save(SystemSettings properties) {
				// The save call is asynchronous and the dialog closes at once, without waiting for
				// the result and without updating the local settings object here.
				service.saveSettingProperties(properties, new DefaultAsyncCallback<>());
				dialog.hide();
			}
		});
		dialog.center();
	}
}

/*
 * Displays the stored mail settings as read-only labels with an enable toggle image and a button
 * that opens the editor. fillSettings writes each label from a SystemSettings object and grays all
 * of them when mail is off. The controller attaches the button's click handler through
 * setMailingConfigurationButtonHandler, and the button is hidden at construction for users without
 * settings-management permission.
 */
package com.branovia.vmanage.server.client.modules.settings.emails;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.model.shared.SystemSettings;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.InputUtils;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.commons.ToggleHelper;
import com.branovia.vmanage.server.client.controllers.Permissions;
import com.branovia.vmanage.server.client.modules.settings.commons.SettingsLayout;

@Singleton
public class SettingsEmailLayout extends Composite implements SettingsLayout {

	interface MyUiBinder extends UiBinder<Widget, SettingsEmailLayout> {}

	private ManagerMessages messages = GinInjector.INSTANCE.getMessages();
	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

	@UiField Label mailingSmtpHost;

	@UiField Label mailingSmtpPort;

	@UiField Label mailingSsl;

	@UiField Label mailingCertificateCheck;

	@UiField Label mailingDomainName;

	@UiField Label mailingUsername;

	@UiField Label mailingPassword;

	@UiField Label encryptAttachment;

	@UiField Label zipPassword;

	@UiField Button editMailingConfigurationButton;

	@UiField Image readOnlyStatusToggle;

	@Inject
	public SettingsEmailLayout(){
		initWidget(uiBinder.createAndBindUi(this));
		// Checked once at construction; nothing in this class makes the button visible again.
		if (!Permissions.canManageSettings()) {
			editMailingConfigurationButton.setVisible(false);
		}
	}

	public void setMailingConfigurationButtonHandler(ClickHandler handler) {
		editMailingConfigurationButton.addClickHandler(handler);
	}

	@Override
	public void fillSettings(SystemSettings settings) {
		// Host, domain and username also get the same text as their title, so the full value
		// appears on hover.
		setTextAndTitle(mailingSmtpHost, settings.getMailSmtpHost());
		mailingSmtpPort.setText(convertInteger(settings.getMailSmtpPort()));
		mailingSsl.setText(getBooleanRepresentation(settings.getMailUseSsl()));
		mailingCertificateCheck.setText(getBooleanRepresentation(settings.getMailSslCertificateCheck()));
		setTextAndTitle(mailingDomainName, settings.getMailDomainName());
		setTextAndTitle(mailingUsername, settings.getMailUsername());
		// Passwords go through InputUtils before display instead of being written to the label
		// directly.
		mailingPassword.setText(InputUtils.getPasswordStirng(settings.getMailPassword()));
		encryptAttachment.setText(getBooleanRepresentation(settings.getMailAttachmentEncryptEnabled()));
		zipPassword.setText(InputUtils.getPasswordStirng(settings.getZipEncryptionPassword()));
		// Only an explicit FALSE counts as disabled; a null flag shows the settings as enabled,
		// matching how the controller opens the form.
		boolean disabled = Boolean.FALSE.equals(settings.getMailEnabled());
		setToggleStatus(!disabled);
		// Every value label gains or loses the grayed_text class together, so repeated calls keep
		// the styling in step with the flag.
		if (disabled) {
			mailingSmtpHost.addStyleName("grayed_text");
			mailingSmtpPort.addStyleName("grayed_text");
			mailingSsl.addStyleName("grayed_text");
			mailingCertificateCheck.addStyleName("grayed_text");
			mailingDomainName.addStyleName("grayed_text");
			mailingUsername.addStyleName("grayed_text");
			mailingPassword.addStyleName("grayed_text");
			encryptAttachment.addStyleName("grayed_text");
			zipPassword.addStyleName("grayed_text");
		} else {
			mailingSmtpHost.removeStyleName("grayed_text");
			mailingSmtpPort.removeStyleName("grayed_text");
			mailingSsl.removeStyleName("grayed_text");
			mailingCertificateCheck.removeStyleName("grayed_text");
			mailingDomainName.removeStyleName("grayed_text");
			mailingUsername.removeStyleName("grayed_text");
			mailingPassword.removeStyleName("grayed_text");
			encryptAttachment.removeStyleName("grayed_text");
			zipPassword.removeStyleName("grayed_text");
		}
	}

	private void setToggleStatus(boolean enabled) {
		ToggleHelper.getInstance().setToggleStatus(readOnlyStatusToggle, enabled);
	}

	private void setTextAndTitle(Label label, String text) {
		label.setText(text);
		label.setTitle(text);
	}

	/**
	 * Null and false both map to the disabled text; only true gives the enabled text.
	 */
	private String getBooleanRepresentation(Boolean enabled) {
		if (enabled != null && enabled) {
			return messages.settingsEnabled();
		} else {
			return messages.settingsDisabled();
		}
	}

	/**
	 * A missing port shows as an empty label rather than the text null.
	 */
	private String convertInteger(Integer value) {
		return value != null ? value.toString() : "";
	}
}

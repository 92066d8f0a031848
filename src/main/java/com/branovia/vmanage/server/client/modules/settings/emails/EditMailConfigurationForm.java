/*
 * Builds the dialog form for editing outgoing mail settings and turns its inputs into a new
 * SystemSettings object. A caller is expected to call fillForm to load current values and to
 * register save and cancel handlers. On save, the click handler validates the fields and passes
 * the new object to the save handler, which is not called when validation fails or no handler is
 * set. The enable toggle image holds the form's on/off state through ToggleHelper, and
 * updateEnable derives the read-only and grayed styling of the inputs from it, while the SSL and
 * encryption checkboxes adjust dependent fields as they are clicked.
 */
package com.branovia.vmanage.server.client.modules.settings.emails;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.model.shared.SystemSettings;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.InputUtils;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.commons.ToggleHelper;
import com.branovia.vmanage.server.client.widgets.ValidationPanel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EditMailConfigurationForm extends Composite {

	public interface SaveHandler {
		void save(SystemSettings properties);
	}

	public interface CancelHandler {
		void cancel();
	}

	/**
	 * Compared against the first encryption password on save; when it matches, no new change time
	 * is recorded.
	 */
	private static final String MOCK_PASSWORD = "          ";
	/**
	 * Port text used when SSL is off or on respectively, by restore defaults, the SSL click
	 * handler and fillForm when no port is stored.
	 */
	private final static String DEFAULT_PORT = "25";
	private final static String DEFAULT_SSL_PORT = "465";

	interface MyUiBinder extends UiBinder<Widget, EditMailConfigurationForm> {}

	private static final MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

	@UiField
	protected ValidationPanel validationPanel;

	@UiField
	protected TextBox smtpHost;

	@UiField
	protected TextBox smtpPort;

	@UiField
	protected TextBox domainName;

	@UiField
	protected TextBox username;

	@UiField
	protected PasswordTextBox password;

	@UiField
	protected Anchor saveButton;

	@UiField
	protected Anchor cancelButton;

	@UiField
	protected CheckBox sslCheckBox;

	@UiField
	protected CheckBox sslCheckServerIdentity;

	@UiField
	protected Image enableToggle;

	@UiField
	protected CheckBox useEncryptionCheckbox;

	@UiField
	protected PasswordTextBox encryptionPassword;

	@UiField
	protected PasswordTextBox encryptionPassword2;

	@UiField HTML messageField;

	private SaveHandler saveHandler;

	private CancelHandler cancelHandler;

	@UiHandler("saveButton")
	protected void handleSaveClick(ClickEvent event) {
		// Read once so the same on/off state drives both validation strictness and the stored
		// mail-enabled flag.
		boolean toggleEnabled = isToggleEnabled();
		if (null != saveHandler) {
			// The port is parsed only after validation passes: a non-empty port that is not an
			// integer always fails validation, so parseInt cannot throw here, and an empty port
			// passes only when the toggle is off, in which case it is stored as null.
			if (validate(toggleEnabled)) {
				SystemSettings properties = new SystemSettings();
				properties.setMailSmtpHost(smtpHost.getText());
				properties.setMailSmtpPort(Strings.isNullOrEmpty(smtpPort.getText()) ? null : Integer.parseInt(smtpPort.getText()));
				properties.setMailUseSsl(sslCheckBox.getValue());
				properties.setMailSslCertificateCheck(sslCheckServerIdentity.getValue());
				properties.setMailDomainName(domainName.getText());
				properties.setMailUsername(username.getText());
				properties.setMailPassword(password.getText());
				properties.setMailEnabled(toggleEnabled);
				properties.setMailAttachmentEncryptEnabled(useEncryptionCheckbox.getValue());
				// The zip password and its change time are copied only when encryption is ticked;
				// otherwise they are left unset on the new object. Any typed value other than the
				// mock records the current time in milliseconds.
				if (Boolean.TRUE.equals(useEncryptionCheckbox.getValue())) {
					properties.setZipEncryptionPassword(encryptionPassword.getValue());
					// the mock value stands for an unchanged, already stored password
					if (!MOCK_PASSWORD.equals(encryptionPassword.getValue())) {
						properties.setZipPasswordChangedTime(new Date().getTime());
					}
				}
				// The handler receives a fresh object holding only the fields set above, not the
				// previously loaded settings.
				saveHandler.save(properties);
			}
		}
	}

	@UiHandler("cancelButton")
	protected void handleCancelClick(ClickEvent event) {
		if (null != cancelHandler) {
			cancelHandler.cancel();
		}
	}

	@UiHandler("resetButton")
	protected void handleRestoreDefaultsClick(ClickEvent event) {
		// Resets the inputs to their defaults and turns the form on; nothing is saved until the
		// save button is clicked.
		smtpHost.setText("");
		smtpPort.setText(DEFAULT_PORT);
		sslCheckBox.setValue(false);
		sslCheckServerIdentity.setValue(false);
		domainName.setText("");
		username.setText("");
		password.setText("");
		encryptionPassword.setText("");
		encryptionPassword2.setText("");
		useEncryptionCheckbox.setValue(false);
		// Passing true re-derives all read-only and grayed states; the encryption fields stay
		// disabled because the encryption checkbox was just cleared.
		updateEnable(true);
	}

	@UiHandler("sslCheckBox")
		void onSslClick(final ClickEvent e) {
			// Ignored while the form is off. Ticking sets the port to 465 and unticking sets 25,
			// overwriting any custom port; unticking also clears the identity check.
			if (sslCheckBox.isEnabled()) {
				if (sslCheckBox.getValue()) {
					smtpPort.setText(DEFAULT_SSL_PORT);
				} else {
					smtpPort.setText(DEFAULT_PORT);
					sslCheckServerIdentity.setValue(false);
				}
				updateIdentityCheckboxEnablement();
			}
		}

	@UiHandler("useEncryptionCheckbox")
	protected void handleuseEncryptionCheckboxClick(ClickEvent event) {
		// Enables the two password fields and the change message only while the checkbox is
		// ticked; this does not consult the form toggle.
		updateAttachemntEncryptionEnable(useEncryptionCheckbox.getValue());
	}

	@UiHandler("enableToggle")
	protected void handleEnableToggleClick(ClickEvent event) {
		// Flips the current toggle state and reapplies enablement to every field.
		updateEnable(!isToggleEnabled());
	}

	public EditMailConfigurationForm() {
		initWidget(uiBinder.createAndBindUi(this));
	}

	public void fillForm(String mailSmtpHost, Integer mailSmtpPort, Boolean useSsl, Boolean mailCheckServerIdentity,
			String mailDomainName, String mailUsername, String mailPassword, Boolean attachmentEncEnabled, String zipPassword, Long zipPasswordChangeTime, boolean enabled) {
		ManagerMessages messages = GinInjector.INSTANCE.getMessages();
		smtpHost.setText(mailSmtpHost);
		// Port fallback order: a stored port wins, then 465 if SSL is explicitly true, else 25;
		// for example, a null port with null SSL shows 25.
		if (mailSmtpPort != null) {
			smtpPort.setText(String.valueOf(mailSmtpPort));
		} else if (useSsl != null && useSsl) {
			smtpPort.setText(DEFAULT_SSL_PORT);
		} else {
			smtpPort.setText(DEFAULT_PORT);
		}
		sslCheckBox.setValue(useSsl);
		sslCheckServerIdentity.setValue(mailCheckServerIdentity);
		// Computed after both SSL values are set so the identity checkbox enablement matches the
		// loaded SSL value; updateEnable repeats it at the end.
		updateIdentityCheckboxEnablement();
		sslCheckBox.setValue(useSsl);
		domainName.setText(mailDomainName);
		username.setText(mailUsername);
		password.setText(mailPassword);
		useEncryptionCheckbox.setValue(attachmentEncEnabled);
		encryptionPassword.setText(zipPassword);
		// Both password boxes get the stored value so the match check in validate passes if the
		// user leaves them untouched.
		encryptionPassword2.setText(zipPassword);
		// The last-change note appears only when a change time exists.
		if (zipPasswordChangeTime != null) {
			messageField.setHTML(messages.settingMailingLastChangeMsg(formatDate(zipPasswordChangeTime)));
			messageField.setVisible(true);
		} else {
			messageField.setVisible(false);
		}
		// Called last because it reads the encryption checkbox value just set to decide whether
		// the password fields are editable.
		updateEnable(enabled);
	}

	private String formatDate(Long zipPasswordChangeTime) {
		 // Formats epoch milliseconds with GWT's DateTimeFormat in the browser's default time zone
		 // as month abbreviation, day, year and 24-hour time.
		 return DateTimeFormat.getFormat("MMM d yyyy HH:mm").format(new Date(zipPasswordChangeTime));
	}

	public void setSaveHandler(final SaveHandler saveHandler) {
		this.saveHandler = saveHandler;
	}

	public void setCancelHandler(final CancelHandler cancelHandler) {
		this.cancelHandler = cancelHandler;
	}

	/**
	 * forceFieldsFilling is the toggle state: when the form is off, only the port format is
	 * checked, so an empty form can be saved as disabled. All failures are gathered and shown
	 * together in the validation panel.
	 */
	private boolean validate(boolean forceFieldsFilling) {
		List<String> warnings = new ArrayList<String>();
		ManagerMessages messages = GinInjector.INSTANCE.getMessages();
		if (Strings.isNullOrEmpty(smtpPort.getText())) {
			if (forceFieldsFilling) {
				warnings.add(messages.settingsEmptyPortError());
			}
		} else {
			try {
				int port = Integer.parseInt(smtpPort.getText());
				// Only negative numbers are rejected here, so "-1" and "abc" warn while "0"
				// passes.
				if (port < 0) {
					warnings.add(messages.settingsInvalidPort());
				}
			} catch(NumberFormatException e) {
				warnings.add(messages.settingsInvalidPort());
			}
		}
		if (forceFieldsFilling && Strings.isNullOrEmpty(smtpHost.getText())) {
			warnings.add(messages.settingsEmptyHostError());
		}
		if (forceFieldsFilling && (!Strings.isNullOrEmpty(username.getText())) && Strings.isNullOrEmpty(domainName.getText())) {
			warnings.add(messages.settingsEmptyDomainNameWithUsernameError());
		}
		if (forceFieldsFilling && useEncryptionCheckbox.getValue()) {
			// A mismatch is reported first; the empty check runs only when both boxes agree, so
			// two empty boxes give the empty-password warning.
			if (!encryptionPassword.getText().equals(encryptionPassword2.getText())) {
				warnings.add(messages.settingsNotMatchingZipPasswordError());
			} else if (Strings.isNullOrEmpty(encryptionPassword.getText())) {
				warnings.add(messages.settingsZipPasswordEmptyError());
			}
		}
		if (warnings.isEmpty()) {
			return true;
		} else {
			validationPanel.setWarnings(warnings.toArray(new String[0]));
			return false;
		}

	}

	/**
	 * Sets the toggle image first, then applies read-only and grayed style to each input.
	 */
	private void updateEnable(boolean enabled) {
		setToggleStatus(enabled);
		updateTextBoxEnablement(domainName, enabled);
		updateTextBoxEnablement(smtpHost, enabled);
		updateTextBoxEnablement(smtpPort, enabled);
		updateTextBoxEnablement(username, enabled);
		updateTextBoxEnablement(password, enabled);
		updateWidgetEnablement(sslCheckBox, enabled);
		sslCheckBox.setEnabled(enabled);
		// Encryption fields are editable only when the form is on and encryption is ticked.
		updateAttachemntEncryptionEnable(enabled && useEncryptionCheckbox.getValue());
		updateWidgetEnablement(useEncryptionCheckbox, enabled);
		useEncryptionCheckbox.setEnabled(enabled);
		updateWidgetEnablement(sslCheckServerIdentity, enabled);
		// Must follow sslCheckBox.setEnabled, because identity enablement reads whether the SSL
		// checkbox is enabled as well as ticked.
		updateIdentityCheckboxEnablement();
	}

	private void updateAttachemntEncryptionEnable(boolean enabled) {
		updateTextBoxEnablement(encryptionPassword, enabled);
		updateTextBoxEnablement(encryptionPassword2, enabled);
		updateWidgetEnablement(messageField, enabled);
	}

	private void setToggleStatus(boolean enabled) {
		ToggleHelper.getInstance().setToggleStatus(enableToggle, enabled);
	}

	private void updateIdentityCheckboxEnablement() {
		sslCheckServerIdentity.setEnabled(sslCheckBox.getValue() && sslCheckBox.isEnabled());
	}

	private void updateTextBoxEnablement(TextBox textBox, boolean enabled) {
		// Text boxes are made read-only rather than disabled, and also grayed.
		InputUtils.setReadOnly(!enabled, textBox);
		updateWidgetEnablement(textBox, enabled);
	}

	private void updateWidgetEnablement(Widget textBox, boolean enabled) {
		if (enabled) {
			textBox.removeStyleName("grayed_text");
		} else {
			// The class is added only when the current style name does not already contain it,
			// checked as a substring.
			if (textBox.getStyleName() == null || !textBox.getStyleName().contains("grayed_text")) {
				textBox.addStyleName("grayed_text");
			}
		}
	}

	private boolean isToggleEnabled() {
		// The form's on/off state lives only in the toggle image as read by ToggleHelper; there is
		// no separate field for it.
		return ToggleHelper.getInstance().isToggleEnabled(enableToggle);
	}
}

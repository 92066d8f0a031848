/*
 * Edits one server account credential record and hands it to a Handler to create or update it.
 * configure binds a CCredentials object and fills the widgets from it. After that, the OS buttons,
 * auth-mode buttons, scope buttons and the active toggle change only widget state until save. On
 * save, validateFields checks the inputs and setCredentialsValues copies them back into that same
 * object before the handler is called. The credentials field is read by switchTo and
 * validateFields, so configure must run before a Linux, Solaris, AIX or Mac type is chosen or save
 * is pressed. Password and SSH-key input live in two child widgets that are swapped in and out of
 * authContainer.
 */
package com.branovia.vmanage.server.client.modules.settings.accounts;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.RadioButton;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.model.shared.PushAccountType;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.commons.ToggleHelper;
import com.branovia.vmanage.server.client.controllers.Permissions;
import com.branovia.vmanage.server.client.model.CCredentials;
import com.branovia.vmanage.server.client.widgets.MainLayout;
import com.branovia.vmanage.server.client.widgets.ValidationPanel;

import java.util.ArrayList;
import java.util.List;

public class CredentialsForm extends Composite {

  public static final ToggleHelper TOGGLE_HELPER = ToggleHelper.getInstance();
  /**
   * configure writes this value into both password fields for a saved account that has neither a
   * password nor an SSH key loaded. If the field still holds exactly this value on save, the
   * password is sent as null.
   */
  private static final String FAKE_PASSWORD = "zIm54smW89sO";

  private final ManagerMessages messages = GinInjector.INSTANCE.getMessages();

  interface MyUiBinder extends UiBinder<Widget, CredentialsForm> {
  }

  private static final MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

  /**
   * Receives the form's outcome: update for an edited record (isEdit true), create for a new one,
   * and cancel from the cancel link. Save and cancel do nothing while no handler is set.
   */
  public interface Handler {
    void update(CCredentials credentials);

    void create(CCredentials credentials);

    void cancel();
  }

  private Handler handler;

  /**
   * This is the object passed to configure. setCredentialsValues writes into it in place, and that
   * same instance goes to the handler.
   */
  private CCredentials credentials;

  /**
   * Set from configure's existing flag; it decides between update and create on save.
   */
  private boolean isEdit;

  @UiField
  ValidationPanel validationPanel;

  @UiField
  RadioButton windows;
  @UiField
  RadioButton linux;
  @UiField
  RadioButton solaris;
  @UiField
  RadioButton aix;
  @UiField
  RadioButton mac;
  @UiField
  RadioButton aws;

  @UiField
  TextBox username;
  @UiField
  TextBox accountName;

  @UiField
  RadioButton passwordAuthButton;
  @UiField
  RadioButton sshKeyAuthButton;

  @UiField
  SimplePanel authContainer;

  /**
   * These are not bound by UiBinder. Both are built here and swapped into authContainer, so the
   * hidden one keeps whatever was typed into it.
   */
  PasswordAuth passwordAuth = new PasswordAuth();
  SshKeyAuth sshKeyAuth = new SshKeyAuth();

  @UiField
  Anchor cancelButton;
  @UiField
  Anchor saveButton;

  @UiField
  CheckBox useAsDefault;

  @UiField
  Image enableToggle;

  @UiField
  RadioButton personalScopeOption;

  @UiField
  RadioButton publicScopeOption;

  public static final String CREDENTIALS_FORM_PREFIX_DEBUG_ID = "settingsTab_serverAccounts_credentialsForm_";

  @UiHandler("windows")
  protected void handleWindowsClick(ClickEvent clickEvent) {
    switchTo(PushAccountType.WINDOWS);
  }

  @UiHandler("solaris")
  protected void handleSolarisClick(ClickEvent clickEvent) {
    switchTo(PushAccountType.SOLARIS);
  }

  @UiHandler("aix")
  protected void handleAixClick(ClickEvent clickEvent) {
    switchTo(PushAccountType.AIX);
  }

  @UiHandler("mac")
  protected void handleMacClick(ClickEvent clickEvent) {
    switchTo(PushAccountType.MAC);
  }

  @UiHandler("linux")
  protected void handleLinuxClick(ClickEvent clickEvent) {
    switchTo(PushAccountType.LINUX);
  }

  @UiHandler("aws")
  protected void handleAwsClick(ClickEvent clickEvent) {
    switchTo(PushAccountType.AWS_WINDOWS_ADMIN);
  }

  @UiHandler("passwordAuthButton")
  protected void handlePasswordAuthClick(ClickEvent event) {
    switchToPasswordAuth();
  }

  @UiHandler("sshKeyAuthButton")
  protected void handleSshKeyAuthClick(ClickEvent event) {
    switchToSshKeyAuth();
  }

  @UiHandler("saveButton")
  protected void handleSaveButtonClick(ClickEvent clickEvent) {
    // With no handler, save returns before validation, so no warnings appear and credentials is
    // left untouched.
    if (handler == null) {
      return;
    }
    String[] errors = validateFields();
    // On any error the warnings are shown and nothing is written to credentials.
    if (errors.length != 0) {
      setWarnings(errors);
      return;
    }

    setCredentialsValues();
    if (isEdit) {
      handler.update(credentials);
    } else {
      handler.create(credentials);
    }
  }

  /**
   * Copies widget values into credentials. In SSH-key mode the password is cleared and an empty
   * passphrase becomes null.
   */
  private void setCredentialsValues() {
    credentials.setName(username.getText());
    credentials.setAccountName(accountName.getText());
    credentials.setAccountType(getSelectedAccountType());
    credentials.setActive(isToggleEnabled());
    credentials.setAccountScope(getSelectedAccountScope());
    if (sshKeyAuthButton.getValue()) {
      credentials.setPassword(null);
      credentials.setSshKey(sshKeyAuth.getUploadResult());
      credentials.setSshKeyPassphrase(Strings.emptyToNull(sshKeyAuth.getPassword()));
    } else {
      String pwd = null;
      // A field still holding FAKE_PASSWORD gives a null password; anything else is sent as typed,
      // with null turned into an empty string. For example, typing abc sends abc, while leaving
      // the field as configure filled it sends null.
      if (!FAKE_PASSWORD.equals(passwordAuth.getPassword())) {
        pwd = Strings.nullToEmpty(passwordAuth.getPassword());
      }
      credentials.setPassword(pwd);
      credentials.setSshKey(null);
    }
  }

  /**
   * Returns null when neither scope button is checked.
   */
  private CCredentials.AccountScope getSelectedAccountScope() {
    if (personalScopeOption.getValue()) {
      return CCredentials.AccountScope.PERSONAL;
    } else if (publicScopeOption.getValue()) {
      return CCredentials.AccountScope.PUBLIC;
    }
    return null;
  }

  public void setWarnings(String[] errors) {
    validationPanel.setWarnings(errors);
    validationPanel.setVisible(true);
  }

  @UiHandler("cancelButton")
  protected void handleCancelButtonClick(ClickEvent clickEvent) {
    if (handler != null) {
      handler.cancel();
    }
  }

  @UiHandler("enableToggle")
  protected void handleEnableToggleClick(ClickEvent clickEvent) {
    // Flips the active state shown by the image. TOGGLE_HELPER keeps the on/off state, which
    // isToggleEnabled reads back on save.
    setEnableToggleState(!isToggleEnabled());
  }

  @UiHandler({"publicScopeOption", "personalScopeOption"})
  protected void handleScopeOptionClick(ClickEvent clickEvent) {
    // Both scope buttons share this handler, and the event source tells which one was clicked.
    setAccountScopeRadioButton((RadioButton) clickEvent.getSource());
  }

  /**
   * Binds the UI and then sets the starting state: Windows, active, public scope, and the hidden
   * default checkbox unchecked.
   */
  public CredentialsForm() {
    initWidget(uiBinder.createAndBindUi(this));
    // This runs while credentials is still null. WINDOWS is the one type that cannot reach
    // credentials here, because switchTo's isWindows check short-circuits before getSshKey is
    // called.
    switchTo(PushAccountType.WINDOWS);
    setDefaultCheckboxValue(false);
    useAsDefault.setVisible(false);
    setEnableToggleState(true);
    setDefaultAccountScope();
    setDebugIds();
  }

  /**
   * Checks the given button and unchecks the other scope button, so at most one stays selected. A
   * button that is neither scope option is only checked.
   */
  private void setAccountScopeRadioButton(RadioButton selected) {
    selected.setValue(true);
    if (selected.equals(personalScopeOption)) {
      publicScopeOption.setValue(false);
    } else if (selected.equals(publicScopeOption)) {
      personalScopeOption.setValue(false);
    }
  }

  /**
   * Gives each control a stable debug id under CREDENTIALS_FORM_PREFIX_DEBUG_ID. The auth ids
   * point at fields inside the PasswordAuth and SshKeyAuth widgets.
   */
  private void setDebugIds() {
    MainLayout.setDebugId(windows, CREDENTIALS_FORM_PREFIX_DEBUG_ID + "windows");
    MainLayout.setDebugId(linux, CREDENTIALS_FORM_PREFIX_DEBUG_ID + "linux");
    MainLayout.setDebugId(solaris, CREDENTIALS_FORM_PREFIX_DEBUG_ID + "solaris");
    MainLayout.setDebugId(aix, CREDENTIALS_FORM_PREFIX_DEBUG_ID + "aix");
    MainLayout.setDebugId(mac, CREDENTIALS_FORM_PREFIX_DEBUG_ID + "mac");
    MainLayout.setDebugId(aws, CREDENTIALS_FORM_PREFIX_DEBUG_ID + "aws");
    MainLayout.setDebugId(accountName, CREDENTIALS_FORM_PREFIX_DEBUG_ID + "accountName");
    MainLayout.setDebugId(username, CREDENTIALS_FORM_PREFIX_DEBUG_ID + "username");
    MainLayout.setDebugId(passwordAuth.password, CREDENTIALS_FORM_PREFIX_DEBUG_ID + "passwordAuth_password");
    MainLayout.setDebugId(passwordAuth.confirmPassword, CREDENTIALS_FORM_PREFIX_DEBUG_ID + "passwordAuth_confirmPassword");
    MainLayout.setDebugId(passwordAuthButton, CREDENTIALS_FORM_PREFIX_DEBUG_ID + "passwordAuthButton");
    MainLayout.setDebugId(sshKeyAuthButton, CREDENTIALS_FORM_PREFIX_DEBUG_ID + "sshKeyAuthButton");
    MainLayout.setDebugId(sshKeyAuth.uploadButton, CREDENTIALS_FORM_PREFIX_DEBUG_ID + "sshKeyAuth_uploadButton");
    MainLayout.setDebugId(sshKeyAuth.passphrase, CREDENTIALS_FORM_PREFIX_DEBUG_ID + "sshKeyAuth_passphrase");
    MainLayout.setDebugId(sshKeyAuth.confirmPassphrase, CREDENTIALS_FORM_PREFIX_DEBUG_ID + "sshKeyAuth_confirmPassphrase");
    MainLayout.setDebugId(cancelButton, CREDENTIALS_FORM_PREFIX_DEBUG_ID + "cancelButton");
    MainLayout.setDebugId(saveButton, CREDENTIALS_FORM_PREFIX_DEBUG_ID + "saveButton");
    MainLayout.setDebugId(enableToggle, CREDENTIALS_FORM_PREFIX_DEBUG_ID + "activeOption");
    MainLayout.setDebugId(personalScopeOption, CREDENTIALS_FORM_PREFIX_DEBUG_ID + "personalScopeOption");
    MainLayout.setDebugId(publicScopeOption, CREDENTIALS_FORM_PREFIX_DEBUG_ID + "publicScopeOption");
  }

  /**
   * Resets the form with clear and then loads creds into it. It must be called before save or
   * before a Unix type is picked, since both read credentials.
   */
  public void configure(CCredentials creds, boolean existing) {
    clear();

    isEdit = existing;
    credentials = creds;
    sshKeyAuth.configure(creds);

    // clear hid the cancel link and set the create label; these lines override that for every
    // configured form.
    validationPanel.setVisible(false);
    cancelButton.setVisible(true);
    saveButton.setText(messages.baseOkButton());

    if (!Strings.isNullOrEmpty(creds.getName())) {
      username.setText(creds.getName());
    }
    if (!Strings.isNullOrEmpty(creds.getAccountName())) {
      accountName.setText(creds.getAccountName());
    }
    // A loaded password fills both fields, so validation passes if they are left unchanged. A
    // saved record (id set) with no password and no SSH key gets FAKE_PASSWORD instead, which
    // setCredentialsValues turns back into a null password if left as is.
    if (creds.getPassword() != null) {
      fillPasswordFields(creds.getPassword());
    } else if (creds.getId() != null && creds.getSshKey() == null) {
      fillPasswordFields(FAKE_PASSWORD);
    }

    // A null account type falls back to WINDOWS. switchTo also picks the auth mode from the SSH
    // key on creds and checks useAsDefault.
    switchTo(MoreObjects.firstNonNull(creds.getAccountType(), PushAccountType.WINDOWS));

    // The OS type can only be changed for a record that has no id yet.
    enableEditingAccountType(creds.getId() == null);
    // A null active flag keeps the enabled state that clear set.
    if (creds.isActive() != null) {
      setEnableToggleState(creds.isActive());
    }

    configureScopeRadioButtons(creds);

    // Unchecks useAsDefault, because switchTo has just checked it.
    useAsDefault.setValue(false);
  }

  /**
   * Covers three cases. Without permission to manage public accounts, the buttons are locked to
   * personal. With permission and a stored scope, they are locked to that scope. With permission
   * and no scope, they stay editable with public selected. A stored scope that maps to no button
   * leaves the public default from clear in place.
   */
  private void configureScopeRadioButtons(CCredentials creds) {
    if (!Permissions.canManagePublicAccounts()) {
      enabledAccountScopeRadioButtons(false);
      setAccountScopeRadioButton(personalScopeOption);
    } else if (creds.getAccountScope() != null) {
      RadioButton selected = getRelevantScopeRadioButton(creds.getAccountScope());
      if (selected != null) {
        enabledAccountScopeRadioButtons(false);
        setAccountScopeRadioButton(selected);
      }
    } else {
      enabledAccountScopeRadioButtons(true);
      setDefaultAccountScope();
    }
  }

  private void enabledAccountScopeRadioButtons(boolean enabled) {
    personalScopeOption.setEnabled(enabled);
    publicScopeOption.setEnabled(enabled);
  }

  /**
   * Maps a scope to its radio button, or returns null for any other value.
   */
  private RadioButton getRelevantScopeRadioButton(CCredentials.AccountScope accountScope) {

    switch (accountScope) {
      case PERSONAL:
        return personalScopeOption;
      case PUBLIC:
        return publicScopeOption;
      default:
        return null;
    }
  }

  /**
   * Enables or disables all six OS-type buttons together.
   */
  private void enableEditingAccountType(boolean enable) {
    windows.setEnabled(enable);
    linux.setEnabled(enable);
    solaris.setEnabled(enable);
    aix.setEnabled(enable);
    mac.setEnabled(enable);
    aws.setEnabled(enable);
  }

  /**
   * Resets the text fields, passwords, scope and active state, and switches the labels to create
   * mode. The account type, auth mode and credentials reference are not reset.
   */
  public void clear() {
    validationPanel.setVisible(false);
    cancelButton.setVisible(false);
    useAsDefault.setValue(false);
    saveButton.setText(messages.createAccount());

    passwordAuth.setPassword("");
    passwordAuth.setConfirmPassword("");
    username.setText("");
    accountName.setText("");
    setDefaultAccountScope();
    setEnableToggleState(true);
  }

  private void setDefaultAccountScope() {
    setAccountScopeRadioButton(publicScopeOption);
  }

  public void setHandler(final Handler handler) {
    this.handler = handler;
  }

  private void fillPasswordFields(String pwd) {
    passwordAuth.setPassword(pwd);
    passwordAuth.setConfirmPassword(pwd);
  }

  /**
   * Collects every error message instead of stopping at the first. An empty array means the input
   * can be saved.
   */
  private String[] validateFields() {
    List<String> errors = new ArrayList<String>();

    if (username.getText().length() <= 0) {
      errors.add(messages.settingsEmptyUsernameError());
    }
    if (accountName.getText().length() <= 0) {
      errors.add(messages.settingsEmptyAccountNameError());
    }

    // In password mode, two empty fields count as a missing password. Otherwise the fields must
    // match exactly, so one empty and one filled counts as a mismatch.
    if (passwordAuthButton.getValue()) {
      if (Strings.isNullOrEmpty(passwordAuth.getPassword()) &&
          Strings.isNullOrEmpty(passwordAuth.getConfirmPassword())) {
        errors.add(messages.settingsPasswordIsMissing());
      } else if (!Objects.equal(passwordAuth.getPassword(), passwordAuth.getConfirmPassword())) {
        errors.add(messages.settingsNotEqualPasswords());
      }
    } else if (sshKeyAuthButton.getValue() && credentials.getSshKey() == null &&
        Strings.isNullOrEmpty(sshKeyAuth.getUploadResult())) {
      errors.add(messages.accountSshKeyMustBeUploaded());
    } else if (sshKeyAuthButton.getValue()) {
      if (!Objects.equal(sshKeyAuth.getPassword(), sshKeyAuth.getConfirmPassword())) {
        errors.add(messages.settingsNotEqualPasswords());
      }
    }

    return errors.toArray(new String[0]);
  }

  /**
   * Checks exactly the radio button for type and unchecks the other five, then picks the auth
   * mode.
   */
  private void switchTo(PushAccountType type) {
    boolean isWindows = PushAccountType.WINDOWS.equals(type);
    boolean isLinux = PushAccountType.LINUX.equals(type);
    boolean isAws = PushAccountType.AWS_WINDOWS_ADMIN.equals(type);
    boolean isSolaris = PushAccountType.SOLARIS.equals(type);
    boolean isAix = PushAccountType.AIX.equals(type);
    boolean isMac = PushAccountType.MAC.equals(type);

    windows.setValue(isWindows);
    linux.setValue(isLinux);
    aws.setValue(isAws);
    solaris.setValue(isSolaris);
    aix.setValue(isAix);
    mac.setValue(isMac);

    // The password/SSH choice is offered only for Linux, Solaris, AIX and Mac; Windows and AWS
    // hide both buttons.
    passwordAuthButton.setVisible(isLinux || isSolaris || isAix || isMac);
    sshKeyAuthButton.setVisible(isLinux || isSolaris || isAix || isMac);

    // Windows always uses password auth. A Unix type uses password auth unless credentials already
    // holds an SSH key, and AWS falls through to SSH key auth. For example, LINUX with a stored
    // key shows the SSH key widget.
    if (isWindows || ((isLinux || isSolaris || isAix || isMac) && credentials.getSshKey() == null)) {
      switchToPasswordAuth();
    } else {
      switchToSshKeyAuth();
    }

    updateCheckboxDefault();
  }

  /**
   * Keeps the two auth buttons mutually exclusive and puts the matching widget into authContainer.
   */
  private void switchToPasswordAuth() {
    passwordAuthButton.setValue(true);
    sshKeyAuthButton.setValue(false);
    authContainer.setWidget(passwordAuth);
  }

  private void switchToSshKeyAuth() {
    sshKeyAuthButton.setValue(true);
    passwordAuthButton.setValue(false);
    authContainer.setWidget(sshKeyAuth);
  }

  /**
   * Reads back the checked OS button. If none of the first five is checked, it returns
   * AWS_WINDOWS_ADMIN.
   */
  private PushAccountType getSelectedAccountType() {
    if (windows.getValue()) {
      return PushAccountType.WINDOWS;
    } else if (linux.getValue()) {
      return PushAccountType.LINUX;
    } else if (solaris.getValue()) {
      return PushAccountType.SOLARIS;
    } else if (aix.getValue()) {
      return PushAccountType.AIX;
    } else if (mac.getValue()) {
      return PushAccountType.MAC;
    } else {
      return PushAccountType.AWS_WINDOWS_ADMIN;
    }
  }

  /**
   * Called at the end of every switchTo, so any type change checks useAsDefault.
   */
  private void updateCheckboxDefault() {
    setDefaultCheckboxValue(true);
  }

  private void setDefaultCheckboxValue(boolean value) {
    useAsDefault.setValue(value);
  }

  private boolean isToggleEnabled() {
    return TOGGLE_HELPER.isToggleEnabled(enableToggle);
  }

  private void setEnableToggleState(boolean enabled) {
    TOGGLE_HELPER.setToggleStatus(enableToggle, enabled);
  }
}

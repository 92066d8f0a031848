/*
 * A GWT popup form for building an account rule: one smart-group dropdown, six per-platform
 * account dropdowns and a free-text comment. The caller fills the dropdowns through the public
 * setters and registers a Handler. Every dropdown change recomputes whether the OK anchor is
 * enabled. An OK click checks the same rules again, then passes the values to Handler.onOk with
 * the "(N/A)" placeholder turned into an empty string. Without a handler, both OK and Cancel
 * clicks do nothing.
 */
package com.branovia.vmanage.server.client.modules.policy.accounts;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.text.shared.AbstractRenderer;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.ValueListBox;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.modules.policy.messages.PolicyMessages;
import com.branovia.vmanage.server.client.widgets.ErrorDialog;
import com.branovia.vmanage.server.client.widgets.MainLayout;

import java.util.List;
import java.util.Objects;

public class AccountRuleForm extends Composite {
  /**
   * Placeholder added to every account dropdown to mean "no account". isValid rejects it, and
   * convertToValidValue replaces it with "" before the value reaches the handler.
   */
  private static final String EMPTY_ACCOUNT_VALUE = "(N/A)";
  private static final String ID_PREFIX = "policyTab_accountRules_newRulePopup_";
  private static final String EMPTY_STRING = "";

  private static PolicyMessages policyMessages = GinInjector.INSTANCE.getPolicyMessages();

  private static MyUiBinder uiBinder =
      (MyUiBinder) GWT.create(MyUiBinder.class);

  interface MyUiBinder extends UiBinder<Widget, AccountRuleForm> {
}

  /**
   * Receives the form's result; onOk is only reached after a smart group and at least one real
   * account have been chosen.
   */
  public interface Handler {
    void onOk(String smartGroupName, String linuxAccount, String windowsAccount, String solarisAccount,
            String awsWindowsAdminAccount, String aixAccount, String macAccount, String comment);
    void onCancel();
  }

  private Handler handler;

  /**
   * provided = true makes UiBinder use the instance assigned in initSelectors instead of creating
   * one, so every provided field must be non-null before createAndBindUi runs.
   */
  @UiField(provided = true)
  ValueListBox<String> smartGroupSelector;

  @UiField(provided = true)
  ValueListBox<String> linuxAccountSelector;

  @UiField(provided = true)
  ValueListBox<String> windowsAccountSelector;

  @UiField(provided = true)
  ValueListBox<String> solarisAccountSelector;

  @UiField(provided = true)
  ValueListBox<String> aixAccountSelector;

  @UiField(provided = true)
  ValueListBox<String> macAccountSelector;

  @UiField(provided = true)
  ValueListBox<String> awsWindowsAdminAccountSelector;

  @UiField
  TextArea comment;

  @UiField
  Anchor okButton;

  @UiField
  Anchor cancelButton;



  public AccountRuleForm() {
    // Must come before initWidget, because binding reads the provided selectors.
    initSelectors();
    initWidget(uiBinder.createAndBindUi(this));
    setDebugIds();
  }

  @Override
  protected void onLoad() {
    super.onLoad();
    // ValueListBox.setValue(value) fires no change event, so values set by the setters before
    // attachment never reach onSelectionChanged; the OK state is computed here once the form is
    // shown.
    setOkButtonState();
  }

  public void setSmartGroupSelectorValues(List<String> smartGroups, String smartGroupName) {
    // With one group only the value is set; with an empty list the selector is left untouched.
    if (smartGroups.size() == 1) {
      smartGroupSelector.setValue(smartGroups.get(0));
    }
    else if (smartGroups.size() > 1){
      // A null preselection falls back to the first entry, e.g. groups [A, B] with null selects A.
      String value = smartGroupName == null ? smartGroups.get(0) : smartGroupName;
      smartGroupSelector.setValue(value);
      smartGroupSelector.setAcceptableValues(smartGroups);
    }
  }

  public void setLinuxAccountSelectorValues(List<String> linuxAccounts, String defaultAccount) {
    setAccountSelectorValues(linuxAccountSelector, linuxAccounts, defaultAccount);
  }

  public void setWindowsAccountSelectorValues(List<String> windowsAccounts, String defaultAccount) {
    setAccountSelectorValues(windowsAccountSelector, windowsAccounts, defaultAccount);
  }

  public void setSolarisAccountSelectorValues(List<String> solarisAccounts, String defaultAccount) {
    setAccountSelectorValues(solarisAccountSelector, solarisAccounts, defaultAccount);
  }

  public void setAixAccountSelectorValues(List<String> aixAccount, String defaultAccount) {
    setAccountSelectorValues(aixAccountSelector, aixAccount, defaultAccount);
  }

  public void setMacAccountSelectorValues(List<String> macAccount, String defaultAccount){
    setAccountSelectorValues(macAccountSelector, macAccount, defaultAccount);
  }

  public void setAwsWindowsAdminAccountSelectorValues(List<String> awsWindowsAdminAccounts, String defaultAccount) {
    setAccountSelectorValues(awsWindowsAdminAccountSelector, awsWindowsAdminAccounts, defaultAccount);
  }

  public void setComment(String newComment) {
    comment.setText(newComment);
  }

  @UiHandler("okButton")
  protected void onOkButtonClick(ClickEvent event) {
    // Enabled state is checked too, so a click on the greyed anchor does nothing.
    if (handler != null && okButton.isEnabled()) {
      // Repeats the rules of isSelectorsValueValid, but shows a dialog naming which rule failed
      // instead of calling the handler.
      if (!isValid(smartGroupSelector)) {
        throwErrorPopup(policyMessages.accountRulebaseCreateAccountInvalidSmartGroupName());
      }
      else if (!isValid(linuxAccountSelector) && !isValid(windowsAccountSelector) && !isValid(solarisAccountSelector)
            && !isValid(awsWindowsAdminAccountSelector) && !isValid(aixAccountSelector) && !isValid(macAccountSelector)) {
        throwErrorPopup(policyMessages.accountRulebaseCreateAccountInvalidAccounts());
      }
      else{
        String smartGroupName = smartGroupSelector.getValue();
        // A selector left on "(N/A)" yields "", so the handler never sees the placeholder.
        String linuxAccount = convertToValidValue(linuxAccountSelector.getValue());
        String windowsAccount = convertToValidValue(windowsAccountSelector.getValue());
        String solarisAccount = convertToValidValue(solarisAccountSelector.getValue());
        String awsWindowsAdminAccount = convertToValidValue(awsWindowsAdminAccountSelector.getValue());
        String aixAccount = convertToValidValue(aixAccountSelector.getValue());
        String macAccount = convertToValidValue(macAccountSelector.getValue());
        // A null comment becomes "", and surrounding whitespace is dropped.
        String commentValue = Strings.nullToEmpty(comment.getValue()).trim();
        handler.onOk(smartGroupName, linuxAccount, windowsAccount, solarisAccount, awsWindowsAdminAccount, aixAccount,
                macAccount, commentValue);
      }
    }
  }

  @UiHandler("cancelButton")
  protected void onCancelButtonClick(ClickEvent event) {
    if (handler != null) {
      handler.onCancel();
    }
  }

  /**
   * Any selector change re-evaluates the OK state; the comment does not affect it.
   */
  @UiHandler({"smartGroupSelector","linuxAccountSelector","windowsAccountSelector",
          "solarisAccountSelector","aixAccountSelector", "macAccountSelector", "awsWindowsAdminAccountSelector"})
  protected void onSelectionChanged(ValueChangeEvent<String> event) {
    setOkButtonState();
  }

  public void setHandler(Handler inputHandler) {
    handler = inputHandler;
  }

  /**
   * E.g. "(N/A)" gives "", "root" gives "root", and null stays null.
   */
  private String convertToValidValue(String value) {
    return Objects.equals(EMPTY_ACCOUNT_VALUE, value) ? "" : value;
  }

  private void initSelectors(){
    smartGroupSelector = getStringValueListBox();
    windowsAccountSelector = getStringValueListBox();
    linuxAccountSelector = getStringValueListBox();
    awsWindowsAdminAccountSelector = getStringValueListBox();
    solarisAccountSelector = getStringValueListBox();
    aixAccountSelector = getStringValueListBox();
    macAccountSelector = getStringValueListBox();
  }

  private ValueListBox<String> getStringValueListBox(){
    // Renders a null entry as empty text rather than failing or showing "null".
    return new ValueListBox<>(new AbstractRenderer<String>() {
      @Override
      public String render(String object) {
        return Strings.nullToEmpty(object);
      }
    });
  }

  /**
   * Keeps the "v_but_grey" style in step with the enabled flag, so the anchor looks disabled
   * whenever it is.
   */
  private void setOkButtonState() {
    okButton.setEnabled( isSelectorsValueValid() );
    if ( okButton.isEnabled() ) {
      okButton.removeStyleName("v_but_grey");
    }
    else {
      okButton.addStyleName("v_but_grey");
    }
  }

  /**
   * Valid only when a smart group is chosen and at least one of the six account selectors holds a
   * real account.
   */
  private boolean isSelectorsValueValid() {
    return isValid(smartGroupSelector) &&
            (isValid(windowsAccountSelector) || isValid(linuxAccountSelector) || isValid(solarisAccountSelector)
                    || isValid (aixAccountSelector) || isValid(macAccountSelector) || isValid(awsWindowsAdminAccountSelector));
  }

  private boolean isValid(ValueListBox<String> selector) {
    String value = selector.getValue();

    // Null, empty and the "(N/A)" placeholder all count as no selection.
    return !Strings.isNullOrEmpty(value) && !Objects.equals(EMPTY_ACCOUNT_VALUE, value);
  }

  private void setAccountSelectorValues(ValueListBox<String> selector, List<String> accounts, String defaultAccount) {
    // Appends the placeholder to the caller's own list, so that list must accept additions; the
    // contains check keeps a second call with the same list from adding it twice.
    if (!accounts.contains(EMPTY_ACCOUNT_VALUE)) {
      accounts.add(EMPTY_ACCOUNT_VALUE);
    }
    // A null default preselects "(N/A)", meaning no account for that platform.
    selector.setValue(defaultAccount != null ? defaultAccount : EMPTY_ACCOUNT_VALUE);
    selector.setAcceptableValues(accounts);
  }

  /**
   * All IDs share ID_PREFIX, so each widget gets an ID unique within the account-rule popup.
   */
  private void setDebugIds() {
    MainLayout.setDebugId(smartGroupSelector, ID_PREFIX + "smartGroupsDropdown");
    MainLayout.setDebugId(windowsAccountSelector, ID_PREFIX + "windowsAccountDropdown");
    MainLayout.setDebugId(solarisAccountSelector, ID_PREFIX + "solarisAccountDropdown");
    MainLayout.setDebugId(linuxAccountSelector, ID_PREFIX + "linuxAccountDropdown");
    MainLayout.setDebugId(aixAccountSelector, ID_PREFIX + "aixAccountDropdown");
    MainLayout.setDebugId(macAccountSelector, ID_PREFIX + "macAccountDropdown");
    MainLayout.setDebugId(awsWindowsAdminAccountSelector, ID_PREFIX + "awsWindowsAdminAccountDropdown");
    MainLayout.setDebugId(comment, ID_PREFIX + "commentTextbox");
    MainLayout.setDebugId(okButton, ID_PREFIX + "okButton");
    MainLayout.setDebugId(cancelButton, ID_PREFIX + "cancelButton");
  }

  /**
   * Only shows a centered ErrorDialog; nothing is thrown, and the form stays open for correction.
   */
  private void throwErrorPopup(String message) {
    new ErrorDialog(message).center();
  }
}

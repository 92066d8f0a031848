/*
 * Popup form for editing SNMP trap settings. configure loads a SystemSettings object into the
 * version list, the community, IP and port boxes, and the enable toggle. The buttons then pass a
 * freshly assembled SystemSettings to the Handler given to setSaveHandler. The toggle drives both
 * styling and validation: save validates leniently, accepting empty fields while the toggle is
 * off, and test validates strictly. The test button is enabled only while all three text boxes are
 * filled, rechecked on change events and in configure. testResult holds the latest status widget
 * and is cleared before each save or test.
 */
package com.branovia.vmanage.server.client.modules.settings.snmp;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiFactory;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.ValueListBox;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.model.shared.ConnectionStatus;
import com.branovia.model.shared.SnmpVersion;
import com.branovia.model.shared.SystemSettings;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.InputUtils;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.commons.ToggleHelper;
import com.branovia.vmanage.server.client.modules.settings.commons.ConnectionStatusPanel;
import com.branovia.vmanage.server.client.widgets.ObjectListBox;
import com.branovia.vmanage.server.shared.ValidationUtils;

public class SnmpSettingsForm extends Composite {

    private static ManagerMessages managerMessages = GinInjector.INSTANCE.getMessages();

    /**
     * Used when the stored port is null, at construction and after clear.
     */
    private static final String DEFAULT_PORT_NUMBER = "162";
    private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

    @UiField ValueListBox<SnmpVersion> snmpVersion;
    @UiField PasswordTextBox communityName;
    @UiField TextBox ipAddress;
    @UiField TextBox portNumber;
    @UiField SimplePanel testResult;
    @UiField Image enableToggle;
    @UiField Anchor saveButton;
    @UiField Anchor testButton;

    private Handler handler;

    /**
     * A DOM change event fires when an edited box loses focus, not on each keystroke. The test
     * button's state therefore updates after the user leaves a field.
     */
    private ChangeHandler textCahngeHandler = new ChangeHandler() {
        @Override
        public void onChange(ChangeEvent event) {
            setSnmpTrapButtonStatus();
        }
    };

    /**
     * Supplies the template's version list. Only SNMP_V2 is offered as a choice, and it is
     * preselected. The renderer maps null to an empty label.
     */
    @UiFactory
    protected ValueListBox<SnmpVersion> createValueListBox() {
        return new ObjectListBox<SnmpVersion>(new ObjectListBox.ListBoxRenderer<SnmpVersion>() {

            @Override
            public String render(SnmpVersion object) {
                if (object != null) {
                    switch(object) {
                        case SNMP_V1:
                            return managerMessages.settingsSnmpV1();
                        case SNMP_V2:
                            return managerMessages.settingsSnmpV2();
                        case SNMP_V3:
                            return managerMessages.settingsSnmpV3();
                    }
                }
                return "";
            }
        }, new SnmpVersion[]{SnmpVersion.SNMP_V2}, SnmpVersion.SNMP_V2);
    }

    interface MyUiBinder extends UiBinder<Widget, SnmpSettingsForm> {
    }

    /**
     * Callbacks from the form's buttons. save and test receive a new SystemSettings built from the
     * current field values, not the object given to configure.
     */
    public interface Handler {
        void save(SystemSettings properties);

        void test(SystemSettings properties);

        void clear();

        void cancel();
    }

    @UiHandler("cancelButton")
    protected void cancelButtonClick(final ClickEvent e) {
        if (handler != null) {
            handler.cancel();
        }
    }

    /**
     * Clears the test result here, then delegates to the handler; the controller's clear calls
     * back into this form's clear.
     */
    @UiHandler("resetButton")
    protected void resetButtonClick(final ClickEvent e) {
        testResult.clear();
        if (handler != null) {
            handler.clear();
        }
    }

    @UiHandler("saveButton")
    protected void okButtonClick(final ClickEvent e) {
        if (handler != null) {
            // Lenient mode lets a disabled configuration be saved with empty fields. A non-empty
            // IP or port must still parse, so "abc" in the port box blocks the save even with the
            // toggle off.
            if (isValid(false)) {
                handler.save(assembleSettings());
            }

        }
    }

    @UiHandler("testButton")
    void onTestClick(final ClickEvent e) {
        testResult.clear();
        if (handler != null) {
            // Runs only under strict validation and when the anchor is enabled, meaning all three
            // boxes were non-empty at the last check.
            if (isValid(true) && testButton.isEnabled()) {
                handler.test(assembleSettings());
            }
        }
    }

    @UiHandler("enableToggle")
    protected void handleEnableToggleClick(ClickEvent event) {
        // Flips the toggle and restyles every field to match. Nothing is validated until save or
        // test.
        updateEnablement(!isToggleEnabled());
    }

    public SnmpSettingsForm() {
        initWidget(uiBinder.createAndBindUi(this));

        portNumber.setText(String.valueOf(DEFAULT_PORT_NUMBER));
        communityName.addChangeHandler(textCahngeHandler);
        ipAddress.addChangeHandler(textCahngeHandler);
        portNumber.addChangeHandler(textCahngeHandler);
    }

    public void setSaveHandler(Handler handler) {
        this.handler = handler;
    }

    private void disableTestButton() {
        testButton.setEnabled(false);
    }

    private void enableTestButton() {
        testButton.setEnabled(true);
    }

    /**
     * A null version leaves the list's default, a null enablement flag counts as off, and a null
     * port shows 162. The final call is needed because setText fires no change events, so the test
     * button would otherwise keep its old state.
     */
    public void configure(SystemSettings properties) {
        SnmpVersion property = properties.getSNMPVersion();
        if (property != null) {
            snmpVersion.setValue(property);
        }
        updateEnablement(properties.getSNMPEnablement() != null && properties.getSNMPEnablement());
        communityName.setText(properties.getSNMPCommunityName());
        ipAddress.setText(properties.getSNMPManagerIP());
        portNumber.setText(properties.getSNMPManagerPort() == null ? DEFAULT_PORT_NUMBER : properties.getSNMPManagerPort().toString());
        setSnmpTrapButtonStatus();
    }

    /**
     * Turns SNMP on, empties the three boxes and clears their invalid styling, then restores the
     * default port. The version list and the test button's state are left as they are.
     */
    public void clear() {
        updateEnablement(true);
        resetTextbox(communityName);
        resetTextbox(ipAddress);
        resetTextbox(portNumber);
        portNumber.setText(DEFAULT_PORT_NUMBER);
    }

    private void resetTextbox(TextBox textBox) {
        textBox.setText("");
        // Passing true marks the field as valid, matching how the validators pass their result.
        InputUtils.setFiledWrapperStyle(textBox, true);
    }

    public void updateConnectionStatus(ConnectionStatus status, String succesMessage, String errorMessage) {
        ConnectionStatusPanel widget = new ConnectionStatusPanel(status, succesMessage, errorMessage, null);
        testResult.setWidget(widget);
    }

    public void updateConnectionStatus(ConnectionStatus status) {
        updateConnectionStatus(status,
                managerMessages.settingsSnmpTrapSuccessfullySent(), managerMessages.settingsSnmpTrapFailedToSend());
    }

    private void clearConnectionStatus() {
        testResult.clear();
    }

    /**
     * Validation runs before this, so a non-empty port here parses as an integer. An empty port is
     * stored as null. For example, "8162" becomes 8162, and "" with the toggle off becomes null.
     */
    private SystemSettings assembleSettings() {
        clearConnectionStatus();
        SystemSettings result = new SystemSettings();
        result.setSNMPEnablement(isToggleEnabled());
        result.setSNMPVersion(snmpVersion.getValue());
        result.setSNMPCommunityName(communityName.getText());
        result.setSNMPManagerIP(ipAddress.getText());
        result.setSNMPManagerPort(Strings.isNullOrEmpty(portNumber.getText()) ? null : Integer.valueOf(portNumber.getText()));
        return result;
    }

    /**
     * The version list is disabled through its element's disabled property, while the text boxes
     * are made read-only instead.
     */
    private void updateEnablement(boolean enabled) {
        setEnableToggleState(enabled);
        Element element = snmpVersion.getElement();
        element.setPropertyBoolean("disabled", !enabled);
        updateWidgetEnablement(snmpVersion, enabled);
        updateTextBoxEnablement(communityName, enabled);
        updateTextBoxEnablement(ipAddress, enabled);
        updateTextBoxEnablement(portNumber, enabled);
    }

    private void updateTextBoxEnablement(TextBox textBox, boolean enabled) {
        InputUtils.setReadOnly(!enabled, textBox);
        updateWidgetEnablement(textBox, enabled);
    }

    private void updateWidgetEnablement(Widget widget, boolean enabled) {
        if (enabled) {
            widget.removeStyleName("grayed_text");
        } else {
            // The substring check keeps grayed_text from being appended twice when the widget is
            // disabled repeatedly.
            if (widget.getStyleName() == null || !widget.getStyleName().contains("grayed_text")) {
                widget.addStyleName("grayed_text");
            }
        }
    }

    /**
     * All three validators run before the results are combined. Each field's error styling is
     * therefore updated even when an earlier field already failed.
     */
    private boolean isValid(final boolean strict) {
        boolean portValid = validatePortNumber(strict);
        boolean ipValid = validateIP(ipAddress, strict);
        boolean nameValid = validateEmptyness(communityName, strict);
        return portValid && ipValid && nameValid;
    }

    private boolean validateIP(final TextBox textBox, final boolean strict) {
        // An empty IP passes only in lenient mode with the toggle off. A non-empty IP must still
        // pass the IPv4 check.
        if (!strict && !isToggleEnabled() && Strings.isNullOrEmpty(ipAddress.getText())) {
            InputUtils.setFiledWrapperStyle(ipAddress, true);
            return true;
        } else {
            boolean ipValid = validateEmptyness(textBox, strict) && ValidationUtils.validateIPv4(ipAddress.getText());
            InputUtils.setFiledWrapperStyle(textBox, ipValid);
            return ipValid;
        }
    }

    private boolean validateEmptyness(TextBox textBox, boolean strict) {
        // In lenient mode with the toggle off, any text, including empty, is accepted and the
        // field's error styling is cleared.
        if (!strict && !isToggleEnabled()) {
            InputUtils.setFiledWrapperStyle(textBox, true);
            return true;
        } else {
            boolean isValid = true;
            if (Strings.isNullOrEmpty(textBox.getText())) {
                isValid = false;
            }
            InputUtils.setFiledWrapperStyle(textBox, isValid);
            return isValid;
        }
    }

    private boolean validatePortNumber(final boolean strict) {
        // Any parsable integer of 0 or more passes. For example, "-1" and "" (in strict mode)
        // fail, while "162" passes.
        if (!strict && !isToggleEnabled() && Strings.isNullOrEmpty(portNumber.getText())) {
            InputUtils.setFiledWrapperStyle(portNumber, true);
            return true;
        } else {
            boolean isValid = true;
            try {
                Integer value = Integer.valueOf(portNumber.getText());
                if (value < 0) {
                    isValid = false;
                }
            } catch (NumberFormatException e) {
                isValid = false;
            }
            InputUtils.setFiledWrapperStyle(portNumber, isValid);
            return isValid;
        }
    }

    private void setSnmpTrapButtonStatus() {
        // The community name is not trimmed but the IP and port are, so a name made only of spaces
        // still counts as filled.
        boolean atLeastOneEmpty = (communityName.getText().isEmpty() || ipAddress.getText().trim().isEmpty()
                || portNumber.getText().trim().isEmpty());
        if (atLeastOneEmpty) {
            disableTestButton();
        } else {
            enableTestButton();
        }
    }

    /**
     * The toggle image itself, read through ToggleHelper, is the only record of whether SNMP is
     * enabled in this form.
     */
    private boolean isToggleEnabled() {
        return ToggleHelper.getInstance().isToggleEnabled(enableToggle);
    }

    private void setEnableToggleState(boolean enabled) {
        ToggleHelper.getInstance().setToggleStatus(enableToggle, enabled);
    }

}

/*
 * Edits advanced system settings in a form of text boxes and check boxes. fillForm copies a
 * SystemSettings into the fields. The save click gathers every field as a string under its
 * SettingsKeys key and asks the handler to validate the map. Only if that passes does it build a
 * SystemSettings with createFromMap and pass it to save. Warnings come back through setWarnings,
 * and getNewFormHeight gives the height the form needs to fit them.
 */
package com.branovia.vmanage.server.client.modules.settings.advancedsettings;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.model.shared.SettingsKeys;
import com.branovia.model.shared.SystemSettings;
import com.branovia.vmanage.server.client.widgets.MainLayout;
import com.branovia.vmanage.server.client.widgets.ValidationPanel;

import java.util.HashMap;
import java.util.Map;

public class EditConfigurationForm extends Composite {

    /**
     * Prefix for the debug ids set in setDebugIds.
     */
    private static final String ID_PREFIX= "settingsTab_advancedSettings_editConfigurations_";

    interface MyUiBinder extends UiBinder<Widget, EditConfigurationForm> {}

    /**
     * Base height of the form, taken on the first getNewFormHeight call and reused after that.
     */
    private int fistFormHeight;
    /**
     * True until the base height has been captured.
     */
    private boolean isFirstSubmit = true;
    private static final MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

    public interface CancelButtonHandler {
        void cancelButtonDown();
    }

    /**
     * validate runs first on the raw string map, and save is reached only when it returns true.
     */
    public interface SaveHandler {
        void save(SystemSettings props);

        boolean validate(Map<SettingsKeys, String> systemSettings);
    }

    public EditConfigurationForm() {
        initWidget(uiBinder.createAndBindUi(this));
        setDebugIds();
    }

    @UiField
    TextBox esPollingInterval;
    @UiField
    TextBox esDisconnectedTime;

    @UiField
    Anchor saveButton;
    @UiField
    Anchor cancelButton;
    @UiField
    ValidationPanel validationPanel;

    @UiField
    TextBox csConsumerSize;

    @UiField
    TextBox vhostConstraint;

    @UiField
    TextBox heavyLoadConstraint;

    @UiField
    TextBox concurrentWebConnectionsConstraint;

    @UiField
    CheckBox useTicketIdRefForActivities;

    @UiField
    CheckBox createExceptionsForPlatformMismatch;

    @UiField
    CheckBox restoreStandaloneAgent;

    @UiField
    CheckBox useConfigFilesForPackages;

    @UiField
    CheckBox followLdapReferrals;

    @UiField
    CheckBox policyAutomaticRemediationEnabled;

    @UiField
    TextBox retryStrategyModerate;

    @UiField
    TextBox retryStrategyAggressive;

    public void fillForm(SystemSettings systemSettings) {
        // Numbers are shown as plain text through string concatenation.
        esPollingInterval.setText(systemSettings.getVmsUpdateInterval() + "");
        esDisconnectedTime.setText(systemSettings.getVmsDisconnectionTimeMinutes() + "");
        csConsumerSize.setText(systemSettings.getCsConsumerSize() + "");
        vhostConstraint.setText(String.valueOf(systemSettings.getVhostConstraint()));
        heavyLoadConstraint.setText(String.valueOf(systemSettings.getHeavyLoadConstraint()));
        concurrentWebConnectionsConstraint.setText(String.valueOf(systemSettings.getConcurrentWebConnectionsConstraint()));
        useTicketIdRefForActivities.setValue(systemSettings.getUseTicketIdReferenceForActivities());
        createExceptionsForPlatformMismatch.setValue(systemSettings.shouldCreateExceptionsForPlatformMismatch());
        restoreStandaloneAgent.setValue(systemSettings.getRestoreStandaloneAgent());
        useConfigFilesForPackages.setValue(systemSettings.getUseConfigFilesForPackages());
        // A null referral setting shows as unchecked rather than failing.
        followLdapReferrals.setValue(Boolean.TRUE.equals(systemSettings.getFollowLdapReferrals()));
        policyAutomaticRemediationEnabled.setValue(systemSettings.isEnablePolicyAutomaticRemediation());

        // Every "[" and "]" is stripped from the value's string form, so "[1, 5, 10]" shows as "1,
        // 5, 10".
        retryStrategyModerate.setValue(systemSettings.getRetryStrategyModerate().toString().replaceAll("\\[|\\]", ""));
        retryStrategyAggressive.setValue(systemSettings.getRetryStrategyAggressive().toString().replaceAll("\\[|\\]", ""));
    }

    /**
     * The save button gets a new click handler on each call.
     */
    public void setSaveHandler(final SaveHandler handler) {
        saveButton.addClickHandler(event -> {
            // Values go in as the raw text of the fields, unparsed; checking numbers and formats
            // is left to the handler's validate.
            Map<SettingsKeys, String> systemSettings = new HashMap<>();

            systemSettings.put(SettingsKeys.vmsUpdateInterval, esPollingInterval.getText());
            systemSettings.put(SettingsKeys.vmsDisconnectionTimeMinutes, esDisconnectedTime.getText());
            systemSettings.put(SettingsKeys.csConsumerSize, csConsumerSize.getText());
            systemSettings.put(SettingsKeys.vhostConstraint, vhostConstraint.getText());
            systemSettings.put(SettingsKeys.heavyLoadConstraint, heavyLoadConstraint.getText());
            systemSettings.put(SettingsKeys.concurrentWebConnectionsConstraint, concurrentWebConnectionsConstraint.getText());
            // Check box values become "true" or "false".
            systemSettings.put(SettingsKeys.useTicketIdReferenceForActivities, useTicketIdRefForActivities.getValue().toString());
            systemSettings.put(SettingsKeys.createExceptionsForPlatformMismatch, createExceptionsForPlatformMismatch.getValue().toString());
            systemSettings.put(SettingsKeys.restoreStandaloneAgent, restoreStandaloneAgent.getValue().toString());
            systemSettings.put(SettingsKeys.useConfigFilesForPackages, useConfigFilesForPackages.getValue().toString());
            systemSettings.put(SettingsKeys.followLdapReferrals, followLdapReferrals.getValue().toString());
            // String.valueOf gives the same "true" or "false" as the toString calls above.
            systemSettings.put(SettingsKeys.isPolicyAutomaticRemediationEnabled, String.valueOf(policyAutomaticRemediationEnabled.getValue()));

            // Retry strategies are passed as the comma-separated text shown in the box.
            systemSettings.put(SettingsKeys.retryStrategyModerate, retryStrategyModerate.getValue());
            systemSettings.put(SettingsKeys.retryStrategyAggressive, retryStrategyAggressive.getValue());

            if (handler.validate(systemSettings)) {
                handler.save(SystemSettings.createFromMap(systemSettings));
            }
        });
    }

    public void setCancelButtonHandler(final CancelButtonHandler cancelButtonHandler) {
        cancelButton.addClickHandler(event -> cancelButtonHandler.cancelButtonDown());
    }

    /**
     * The first call stores the current offset height, so the base does not grow with the
     * validation panel as warnings are added. If it is first called after warnings already show,
     * the base includes them.
     */
    private int getFirstFormHeight() {
        if (isFirstSubmit) {
            fistFormHeight = getOffsetHeight();
            isFirstSubmit = false;
        }
        return fistFormHeight;
    }

    //The delta is the height of the validation panel, by which the form is enlarged to fit the warnings
    public int getNewFormHeight() {

        // For example, a base of 300 pixels and a panel 60 pixels high gives 360.
        final int delta = validationPanel.getOffsetHeight();
        return getFirstFormHeight() + delta;
    }

    /**
     * Takes a CSS length string such as "360px".
     */
    public void setFormHeight(String pixels) {
        setHeight(pixels);
    }

    public void setWarnings(String[] warns) {
        // The panel's new height is what getNewFormHeight adds on, so set warnings before asking
        // for the height.
        validationPanel.setWarnings(warns);
    }

    /**
     * Gives each field and button a fixed debug id, such as
     * "settingsTab_advancedSettings_editConfigurations_saveButton".
     */
    private void setDebugIds(){
        MainLayout.setDebugId(esPollingInterval, ID_PREFIX + "esPollingInterval");
        MainLayout.setDebugId(esDisconnectedTime, ID_PREFIX + "esDisconnectedTime");
        MainLayout.setDebugId(csConsumerSize, ID_PREFIX + "csConsumerSize");
        MainLayout.setDebugId(vhostConstraint, ID_PREFIX + "vhostConstraint");
        MainLayout.setDebugId(heavyLoadConstraint, ID_PREFIX + "heavyLoadConstraint");
        MainLayout.setDebugId(concurrentWebConnectionsConstraint, ID_PREFIX + "concurrentWebConnectionsConstraint");
        MainLayout.setDebugId(useTicketIdRefForActivities, ID_PREFIX + "useTicketIdRefForActivities");
        MainLayout.setDebugId(restoreStandaloneAgent, ID_PREFIX + "restoreStandaloneAgent");
        MainLayout.setDebugId(useConfigFilesForPackages, ID_PREFIX + "useConfigFilesForPackages");
        MainLayout.setDebugId(followLdapReferrals, ID_PREFIX + "followLdapReferrals");
        MainLayout.setDebugId(policyAutomaticRemediationEnabled, ID_PREFIX + "policyAutomaticRemediationEnabled");
        MainLayout.setDebugId(retryStrategyModerate, ID_PREFIX + "retryStrategyModerate");
        MainLayout.setDebugId(retryStrategyAggressive, ID_PREFIX + "retryStrategyAggressive");
        MainLayout.setDebugId(createExceptionsForPlatformMismatch, ID_PREFIX + "createExceptionsForPlatformMismatch");

        MainLayout.setDebugId(saveButton, ID_PREFIX + "saveButton");
        MainLayout.setDebugId(cancelButton, ID_PREFIX + "cancelButton");
    }
}

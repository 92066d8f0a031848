/*
 * Provides a GWT form for the four connection settings of an Azure resource management discovery
 * source: tenant id, subscription id, client id and client secret. UiBinder builds the four text
 * boxes, then the constructor gives them debug ids and localized names. fillForm copies an entity
 * into the boxes and keeps it, and collectData writes the boxes into an entity and keeps that one.
 * isValuesChanged compares the boxes with whichever entity was kept last, so one of those two
 * calls must run first. The secret box is the only password field, and it can be cleared or given
 * a placeholder.
 */
package com.branovia.vmanage.server.client.modules.settings.discoverysources.forms;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FocusWidget;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.management.discovery.gwt.entities.AbstractDiscoverySource;
import com.branovia.management.discovery.gwt.entities.CAzureResourceManagementDiscoverySource;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.modules.settings.discoverysources.messages.DiscoverySourcesMessages;
import com.branovia.vmanage.server.client.widgets.MainLayout;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class AzureResourceManagementDiscoverySourceForm extends Composite implements DiscoverySourceForm {

    private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);
    /**
     * Supplies the localized names that setNames gives to the boxes.
     */
    private DiscoverySourcesMessages messages = GinInjector.INSTANCE.getDiscoverySourcesMessages();

    @UiField
    TextBox azureResourceManagementTenantId;
    @UiField
    TextBox azureResourceManagementSubscriptionId;
    @UiField
    TextBox azureResourceManagementClientId;
    @UiField
    TextBox azureResourceManagementClientSecret;

    /**
     * Null until fillForm or collectData runs, and isValuesChanged dereferences it, so calling
     * that method first throws a NullPointerException.
     */
    private CAzureResourceManagementDiscoverySource discoverySource;

    public AzureResourceManagementDiscoverySourceForm() {
        // Binding must come first: the @UiField boxes stay null until createAndBindUi assigns
        // them, and setDebugIds and setNames would fail on them.
        initWidget(uiBinder.createAndBindUi(this));
        setDebugIds();
        setNames();
    }

    private void setNames() {
        azureResourceManagementTenantId.setName(messages.azureTenantId());
        azureResourceManagementSubscriptionId.setName(messages.azureSubscriptionId());
        azureResourceManagementClientId.setName(messages.azureClientId());
        azureResourceManagementClientSecret.setName(messages.azureClientSecret());
    }

    @Override
    public void setDebugIds() {
        MainLayout.setDebugId(azureResourceManagementTenantId, "settingsTab_DISCOVERY_SOURCE_POPUP_azureResourceManagementTenantId");
        MainLayout.setDebugId(azureResourceManagementSubscriptionId, "settingsTab_DISCOVERY_SOURCE_POPUP_azureResourceManagementSubscriptionId");
        MainLayout.setDebugId(azureResourceManagementClientId, "settingsTab_DISCOVERY_SOURCE_POPUP_azureResourceManagementClientId");
        MainLayout.setDebugId(azureResourceManagementClientSecret, "settingsTab_DISCOVERY_SOURCE_POPUP_azureResourceManagementClientSecret");
    }

    @Override
    public List<FocusWidget> getMandatoryFields() {
        // Every field is mandatory, so this returns the same four boxes as the password-reset
        // list.
        return getFieldsThatRequiresPasswordReset();
    }

    @Override
    public List<FocusWidget> getFieldsThatRequiresPasswordReset() {
        // Arrays.asList gives a fixed-size list over a new array on each call, so callers cannot
        // add or remove entries.
        FocusWidget[] textBoxes = new FocusWidget[]{azureResourceManagementTenantId, azureResourceManagementSubscriptionId, azureResourceManagementClientId, azureResourceManagementClientSecret};
        return Arrays.asList(textBoxes);
    }

    @Override
    public List<FocusWidget> getOptionalFields() {
        // Returns null rather than an empty list, so a caller that iterates the result would fail
        // without a null check.
        return null;
    }

    @Override
    public void fillForm(AbstractDiscoverySource abstractDiscoverySource) {
        // The cast throws ClassCastException for any other source subtype, while null is accepted
        // and sets each box to null.
        discoverySource = (CAzureResourceManagementDiscoverySource) abstractDiscoverySource;
        azureResourceManagementTenantId.setValue(discoverySource != null ? discoverySource.getTenantId() : null);
        azureResourceManagementSubscriptionId.setValue(discoverySource != null ? discoverySource.getSubscriptionId() : null);
        azureResourceManagementClientId.setValue(discoverySource != null ? discoverySource.getClientId() : null);
        azureResourceManagementClientSecret.setValue(discoverySource != null ? discoverySource.getClientSecret() : null);
    }

    @Override
    public void collectData(AbstractDiscoverySource abstractDiscoverySource) {
        // Unlike fillForm, null fails at the first setter, and the given entity becomes the new
        // baseline for isValuesChanged.
        discoverySource = (CAzureResourceManagementDiscoverySource) abstractDiscoverySource;
        discoverySource.setTenantId(azureResourceManagementTenantId.getValue());
        discoverySource.setSubscriptionId(azureResourceManagementSubscriptionId.getValue());
        discoverySource.setClientId(azureResourceManagementClientId.getValue());
        discoverySource.setClientSecret(azureResourceManagementClientSecret.getValue());
    }

    @Override
    public boolean isValuesChanged() {
        // Checks the fields in order and stops at the first mismatch; Objects.equals treats two
        // nulls as equal.
        return !Objects.equals(discoverySource.getTenantId(), azureResourceManagementTenantId.getValue()) ||
                !Objects.equals(discoverySource.getSubscriptionId(), azureResourceManagementSubscriptionId.getValue()) ||
                !Objects.equals(discoverySource.getClientId(), azureResourceManagementClientId.getValue()) ||
                !Objects.equals(discoverySource.getClientSecret(), azureResourceManagementClientSecret.getValue());
    }

    @Override
    public void resetPassword() {
        // Only the secret is cleared, and the other three boxes keep their values.
        azureResourceManagementClientSecret.setValue(null);
    }

    @Override
    public boolean isPasswordField(FocusWidget textBox) {
        // Comparison is against the secret box alone, so the other three boxes return false.
        return textBox.equals(azureResourceManagementClientSecret);
    }

    @Override
    public void setMockPassword() {
        // After this call, collectData would store the six spaces as the secret, and
        // isValuesChanged reports a change unless the kept secret is that same string.
        azureResourceManagementClientSecret.setValue("      ");
    }

    @Override
    public boolean isValid() {
        // No check beyond the mandatory fields is done, which matches invalidErrorMsg returning
        // null.
        return true;
    }

    @Override
    public String invalidErrorMsg() {
        return null;
    }

    interface MyUiBinder extends UiBinder<Widget, AzureResourceManagementDiscoverySourceForm> {
    }
}

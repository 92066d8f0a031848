/*
 * Defines what each discovery source form supplies: loading an entity with fillForm, writing input
 * back with collectData, detecting edits, listing mandatory and optional inputs, and handling the
 * one field that holds a secret.
 */
package com.branovia.vmanage.server.client.modules.settings.discoverysources.forms;

import com.google.gwt.user.client.ui.FocusWidget;
import com.branovia.management.discovery.gwt.entities.AbstractDiscoverySource;

import java.util.List;

public interface DiscoverySourceForm {
    void fillForm(AbstractDiscoverySource abstractDiscoverySource);

    void setDebugIds();

    List<FocusWidget> getMandatoryFields();

    List<FocusWidget> getFieldsThatRequiresPasswordReset();

    List<FocusWidget> getOptionalFields();

    void collectData(AbstractDiscoverySource discoverySource);

    boolean isValuesChanged();

    void resetPassword();

    boolean isPasswordField(FocusWidget textBox);

    void setMockPassword();

    boolean isValid();

    String invalidErrorMsg();
}

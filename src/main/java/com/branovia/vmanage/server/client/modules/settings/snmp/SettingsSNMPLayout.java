/*
 * Shows the current SNMP settings as read-only labels built from a UiBinder template. The
 * controller attaches its click handlers through the two setters, and fillSettings copies a
 * SystemSettings object into the labels and the status toggle image. When SNMP is disabled or the
 * flag is unset, all four value labels get the grayed_text style. The edit button is hidden from
 * users without settings permission.
 */
package com.branovia.vmanage.server.client.modules.settings.snmp;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.model.shared.SnmpVersion;
import com.branovia.model.shared.SystemSettings;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.InputUtils;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.commons.ToggleHelper;
import com.branovia.vmanage.server.client.controllers.Permissions;
import com.branovia.vmanage.server.client.modules.settings.commons.SettingsLayout;

@Singleton
public class SettingsSNMPLayout extends Composite implements SettingsLayout {
    private ManagerMessages messages = GinInjector.INSTANCE.getMessages();
    private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);
    /**
     * Bound by matching ui:field names in the template. createAndBindUi must run before any of
     * these is used.
     */
    @UiField Label snmpVersion;
    @UiField Label snmpCommunityName;
    @UiField Label snmpIp;
    @UiField Label snmpPort;
    @UiField Image readOnlyStatusToggle;
    @UiField Button editSnmpConfigurationButton;
    @UiField Anchor downloadMib;

    interface MyUiBinder extends UiBinder<Widget, SettingsSNMPLayout> {
    }

    @Inject
    public SettingsSNMPLayout() {
        initWidget(uiBinder.createAndBindUi(this));
        // Permission is checked only here, at construction. The button's visibility is not
        // revisited afterwards for this instance.
        if (!Permissions.canManageSettings()) {
            editSnmpConfigurationButton.setVisible(false);
        }
    }

    public void setSnmpConfigurationButtonHandler(ClickHandler handler) {
        editSnmpConfigurationButton.addClickHandler(handler);
    }

    public void setDownloadMibHandler(ClickHandler handler) {
        downloadMib.addClickHandler(handler);
    }

    @Override
    public void fillSettings(SystemSettings settings) {
        setupSnmpVersion(settings);
        snmpCommunityName.setText(InputUtils.getPasswordStirng(settings.getSNMPCommunityName()));
        // Null IP and null port both become empty text, so a settings object with no SNMP values
        // shows blank labels instead of "null".
        snmpIp.setText(Strings.nullToEmpty(settings.getSNMPManagerIP()));
        snmpPort.setText(settings.getSNMPManagerPort() == null ? "" : settings.getSNMPManagerPort().toString());
        // A null flag counts as disabled. For example, a settings object that never had SNMP set
        // shows the toggle off and grays all four labels.
        boolean snmpEnablement = settings.getSNMPEnablement() == null ? false : settings.getSNMPEnablement();
        setToggleStatus(snmpEnablement);
        // Styles are explicitly removed as well as added, because fillSettings can run again on
        // the same labels after SNMP is switched on.
        if (snmpEnablement) {
            snmpVersion.removeStyleName("grayed_text");
            snmpIp.removeStyleName("grayed_text");
            snmpPort.removeStyleName("grayed_text");
            snmpCommunityName.removeStyleName("grayed_text");
        } else {
            snmpVersion.addStyleName("grayed_text");
            snmpIp.addStyleName("grayed_text");
            snmpPort.addStyleName("grayed_text");
            snmpCommunityName.addStyleName("grayed_text");
        }
    }

    private void setToggleStatus(Boolean snmpEnablement) {
        ToggleHelper.getInstance().setToggleStatus(readOnlyStatusToggle, snmpEnablement);
    }

    /**
     * A null version returns early, leaving whatever text the label already had. A constant
     * outside the three cases also leaves it unchanged, since the switch has no default.
     */
    private void setupSnmpVersion(SystemSettings properties) {
        SnmpVersion snmpVersionValue = properties.getSNMPVersion();
        if (snmpVersionValue == null) {
            return;
        }
        switch(snmpVersionValue) {
            case SNMP_V1:
                snmpVersion.setText(messages.settingsSnmpV1());
                break;
            case SNMP_V2:
                snmpVersion.setText(messages.settingsSnmpV2());
                break;
            case SNMP_V3:
                snmpVersion.setText(messages.settingsSnmpV3());
                break;
        }
    }

}

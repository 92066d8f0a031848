/*
 * Wires the read-only SNMP settings view to a popup editor and to the server. The constructor
 * registers two click handlers on the layout. One opens a new popup holding a SnmpSettingsForm
 * filled from the shared settings. The other posts a form to the MIB download path. The inner
 * handler receives the form's button callbacks: save and test call the async service, while cancel
 * and clear act only on the popup and form.
 */
package com.branovia.vmanage.server.client.modules.settings.snmp;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.ui.FormPanel;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.model.shared.ConnectionStatus;
import com.branovia.model.shared.SystemSettings;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.controllers.DefaultAsyncCallback;
import com.branovia.vmanage.server.client.model.BadSNMPPropertiesException;
import com.branovia.vmanage.server.client.modules.settings.AbstractSettingsController;
import com.branovia.vmanage.server.client.service.GwtServiceAsync;
import com.branovia.vmanage.server.client.widgets.TitledPopupPanel;

@Singleton
public class SettingsSNMPController extends AbstractSettingsController {

    /**
     * Replaced on every edit click. The inner handler reads these fields when it is called, so it
     * acts on the most recently opened popup and form.
     */
    private TitledPopupPanel dialog;
    private SnmpSettingsForm snmpForm;
    private static ManagerMessages messages = GinInjector.INSTANCE.getMessages();

    @Inject
    public SettingsSNMPController(final SettingsSNMPLayout layout,
                                 final GwtServiceAsync service, final EventBus bus, final SystemSettings settings) {
        super(settings, service, bus, layout);
        layout.setSnmpConfigurationButtonHandler(new ClickHandler() {
            @Override
            public void onClick(final ClickEvent event) {
                editSnmpConfiguration();
            }
        });
        layout.setDownloadMibHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                loadMibFile();
            }
        });
    }

    /**
     * Builds a form with no fields, adds it to the page root and submits it. Only the POST to
     * services/mibFileDownload itself is sent.
     */
    private void loadMibFile() {
        FormPanel formPanel = new FormPanel();
        RootPanel.get().add(formPanel);
        formPanel.setMethod("post");
        formPanel.setAction("services/mibFileDownload");
        formPanel.submit();
    }

    /**
     * A new dialog and form are built on each click rather than reused. The form is filled from
     * the controller's settings object before the popup is centered.
     */
    private void editSnmpConfiguration() {
        dialog = new TitledPopupPanel(messages.settingsSnmpConfiguration());
        snmpForm = new SnmpSettingsForm();
        dialog.setWidget(snmpForm);
        snmpForm.setSaveHandler(new SnmpSettingsFormHandler());
        snmpForm.configure(settings);
        dialog.center();
    }

    private class SnmpSettingsFormHandler implements SnmpSettingsForm.Handler {
        @Override
        public void save(SystemSettings properties) {
            // The save result is left to the default callback. The dialog hides right away,
            // without waiting for the server reply.
            service.saveSettingProperties(properties, new DefaultAsyncCallback<>());
            dialog.hide();
        }

        @Override
        public void test(SystemSettings properties) {
            // Replaces any previous test result with a null-status panel while the trap request is
            // in flight. onSuccess later swaps in the server's status.
            snmpForm.updateConnectionStatus(null);
            service.sendTestSnmpTrap(properties, new DefaultAsyncCallback<ConnectionStatus>() {
                @Override
                public void onSuccess(ConnectionStatus result) {
                    snmpForm.updateConnectionStatus(result);
                }

                @Override
                public void onFailureDo(Throwable caught) {
                    // BranoviaException shows the generic error text, BadSNMPPropertiesException
                    // shows the server's own message, and any other failure falls back to default
                    // handling. BranoviaException is checked first, so it wins for any failure that
                    // is both.
                    if (caught instanceof BranoviaException) {
                        snmpForm.updateConnectionStatus(ConnectionStatus.ERROR);
                    } else if (caught instanceof BadSNMPPropertiesException) {
                        snmpForm.updateConnectionStatus(ConnectionStatus.ERROR, "", caught.getMessage());
                    } else {
                        super.onFailureDefault(caught);
                    }
                }
            });
        }

        @Override
        public void cancel() {
            dialog.hide();
        }

        @Override
        public void clear() {
            snmpForm.clear();
        }
    }
}

/*
 * Edits which alert option each of four log levels (info, audit, warning, error) uses, through
 * four list boxes bound from a UiBinder template. configure fills the boxes from the current
 * SystemSettings, showing a missing option as NONE, and records whether SNMP and email settings
 * are present. On OK, the form refuses to save when any box selects SNMP or EMAIL while that
 * channel is unconfigured, and reports a message through the Handler instead. Otherwise it passes
 * Handler.save a fresh SystemSettings that holds only the four options. The buttons do nothing
 * until setHandler is called.
 */
package com.branovia.vmanage.server.client.modules.logs.alerts;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiFactory;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.ValueListBox;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.model.shared.AlertOption;
import com.branovia.model.shared.SystemSettings;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.widgets.ObjectListBox;

public class ConfigureAlertsForm extends Composite {

	/**
	 * Both flags start false, so until configure runs, selecting SNMP or EMAIL in any box blocks
	 * saving.
	 */
	private boolean snmpSettingsConfigured = false;
	private boolean emailSettingsConfigured = false;
	private static ManagerMessages messages = GinInjector.INSTANCE.getMessages();
	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);
	interface MyUiBinder extends UiBinder<Widget, ConfigureAlertsForm> {
	}

	@UiField
	ValueListBox<AlertOption> infoListBox;
	@UiField
	ValueListBox<AlertOption> auditListBox;
	@UiField
	ValueListBox<AlertOption> warningListBox;
	@UiField
	ValueListBox<AlertOption> errorListBox;

	@UiHandler("cancelButton")
	protected void cancelButtonClick(final ClickEvent e) {
		if (handler != null) {
			handler.cancel();
		}
	}

	@UiHandler("okButton")
	protected void okButtonClick(final ClickEvent e) {
		if (handler != null) {
			// SNMP is checked before email, so when both are selected and neither is configured,
			// only the SNMP message is reported.
			if (!snmpSettingsConfigured && anyBoxContatinsOption(AlertOption.SNMP)){
				handler.onCantSave(messages.logsSnmpNotConfigured());
			} else if (!emailSettingsConfigured && anyBoxContatinsOption(AlertOption.EMAIL)){
				handler.onCantSave(messages.emailLogNotConfigured());
			} else {
				handler.save(assembleSettings());
			}
		}
	}

	/**
	 * UiBinder calls this for each ValueListBox field, so all four boxes share these labels and
	 * offer every AlertOption value. SNMP shows its constant name, EMAIL shows localized text,
	 * NONE shows as "none", any other option shows its name, and null renders as null.
	 */
	@UiFactory
	protected ValueListBox<AlertOption> createValueListBox() {
		return new ObjectListBox<>(new ObjectListBox.ListBoxRenderer<AlertOption>() {
			@Override
			public String render(AlertOption object) {
				if (object != null) {
					switch (object) {
					case SNMP:
						return AlertOption.SNMP.name();
					case EMAIL:
						return messages.emailLogEmail();
					case NONE:
						return AlertOption.NONE.name().toLowerCase();
					default:
						return object.name();
					}
				}
				return null;
			}
		}, AlertOption.values(), AlertOption.NONE);
	}

	private Handler handler;

	public ConfigureAlertsForm() {
		initWidget(uiBinder.createAndBindUi(this));
	}

	public void setHandler(final Handler handler) {
		this.handler = handler;
	}

	public void configure(SystemSettings properties) {
		setupProperty(properties.getInfoLogAlertOption(), infoListBox);
		setupProperty(properties.getAuditLogAlertOption(), auditListBox);
		setupProperty(properties.getWarningLogAlertOption(), warningListBox);
		setupProperty(properties.getErrorLogAlertOption(), errorListBox);
		
		// SNMP counts as configured only when community name, manager IP, port and version are all
		// non-null. An empty value still passes, since only null is checked.
		snmpSettingsConfigured = properties.getSNMPCommunityName() != null && properties.getSNMPManagerIP() != null
				&& properties.getSNMPManagerPort() != null && properties.getSNMPVersion() != null;
		emailSettingsConfigured = properties.getRawLogEmailsList() != null;
	}

	/**
	 * Only the four alert options are set on the result; every other field keeps whatever a new
	 * SystemSettings holds.
	 */
	private SystemSettings assembleSettings() {
		SystemSettings result = new SystemSettings();
		result.setInfoLogAlertOption(getPropertyFromListBox(infoListBox));
		result.setAuditLogAlertOption(getPropertyFromListBox(auditListBox));
		result.setWarningLogAlertOption(getPropertyFromListBox(warningListBox));
		result.setErrorLogAlertOption(getPropertyFromListBox(errorListBox));
		return result;
	}	
	
	public interface Handler {
		void save(SystemSettings properties);
		void cancel();
		void onCantSave(String error);
	}

	/**
	 * A null option is shown as NONE, so every box has a selection after configure.
	 */
	private void setupProperty(AlertOption property, ValueListBox<AlertOption> listBox){
		if (property != null){
			listBox.setValue(property);
		} else {
			listBox.setValue(AlertOption.NONE);
		}
	}
	
	/**
	 * Calling equals on the constant means a box whose value is null yields false instead of
	 * throwing.
	 */
	private boolean anyBoxContatinsOption(AlertOption alertOption){
		return alertOption.equals(getPropertyFromListBox(auditListBox))
				|| alertOption.equals(getPropertyFromListBox(infoListBox))
				|| alertOption.equals(getPropertyFromListBox(warningListBox))
				|| alertOption.equals(getPropertyFromListBox(errorListBox));
	}
	
	private AlertOption getPropertyFromListBox(ValueListBox<AlertOption> listBox){
		return listBox.getValue();
	}
}

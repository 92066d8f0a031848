/*
 * Read-only view of SystemSettings for the advanced settings tab, built from a UiBinder template
 * whose labels are bound to the @UiField members. fillSettings writes numeric values as text and
 * boolean flags as localised yes/no or on/off strings. The edit button has no behaviour of its
 * own; the controller attaches its click handler through setEditConfigurationButtonHandler. A
 * debug id is assigned once, at construction.
 */
package com.branovia.vmanage.server.client.modules.settings.advancedsettings;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.model.shared.SystemSettings;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.widgets.MainLayout;

@Singleton
public class SettingsOtherLayout extends Composite  {
	
	/**
	 * Prefix joined with an element suffix to form debug ids.
	 */
	private static final String ID_PREFIX="settingsTab_advancedSettings_advancedSettings_";

	interface MyUiBinder extends UiBinder<Widget, SettingsOtherLayout> {}
	/**
	 * GWT.create produces the binder implementation through deferred binding.
	 */
	private static final MyUiBinder uiBinder = GWT.create(MyUiBinder.class);
	
	@UiField
	Label esPollingInterval;
	@UiField
	Label esDisconnectedTimeInMins;
	@UiField
	Button editConfigurationButton;
	@UiField
	Label csConsumerSize;
	@UiField
	Label vhostConstraint;
	@UiField
	Label heavyLoadConstraint;
	@UiField
	Label concurrentWebConnectionsConstraint;
	@UiField
	Label restoreStandaloneAgent;
	@UiField
	Label useConfigFilesForPackages;
	@UiField
	Label useTicketIdReferenceForActivities;
	@UiField
	Label followLdapReferrals;
	@UiField
	Label policyAutomaticRemediationEnabled;
	
	@Inject
	public SettingsOtherLayout() {
		// Must come before setDebugIds, because createAndBindUi is what fills the @UiField
		// members.
		initWidget(uiBinder.createAndBindUi(this));
		setDebugIds();
	}
	
	public void fillSettings(SystemSettings settings){
		esPollingInterval.setText(""+settings.getVmsUpdateInterval());
		esDisconnectedTimeInMins.setText(""+settings.getVmsDisconnectionTimeMinutes());
		csConsumerSize.setText(String.valueOf(settings.getCsConsumerSize()));
        vhostConstraint.setText(String.valueOf(settings.getVhostConstraint()));
        heavyLoadConstraint.setText(String.valueOf(settings.getHeavyLoadConstraint()));
        concurrentWebConnectionsConstraint.setText(String.valueOf(settings.getConcurrentWebConnectionsConstraint()));
        // Messages are looked up from the injector on every call instead of being kept in a field.
        ManagerMessages messages = GinInjector.INSTANCE.getMessages();

        // The restore agent flag uses its own on/off wording, whereas the other flags use the
        // generic yes/no.
        restoreStandaloneAgent.setText(settings.getRestoreStandaloneAgent()
                ? messages.settingsRestorePhysialAgentOn()
                : messages.settingsRestorePhysialAgentOff());
        
        useConfigFilesForPackages.setText(settings.getUseConfigFilesForPackages() ? messages.yes()
                : messages.no());
        
        useTicketIdReferenceForActivities.setText(settings.getUseTicketIdReferenceForActivities() ? messages.yes()
                : messages.no());

        followLdapReferrals.setText(settings.getFollowLdapReferrals() ? messages.yes()
                : messages.no());

        policyAutomaticRemediationEnabled.setText(settings.isEnablePolicyAutomaticRemediation() ? messages.yes()
                : messages.no());
	}

	/**
	 * addClickHandler adds to the existing handlers, so each call registers one more; the
	 * controller calls it once.
	 */
	public void setEditConfigurationButtonHandler(ClickHandler handler){
		editConfigurationButton.addClickHandler(handler);
	}
	
	/**
	 * Only the edit button receives a debug id.
	 */
	private void setDebugIds(){
		MainLayout.setDebugId(editConfigurationButton,ID_PREFIX+"editConfigurationsButton");
	}
	
}

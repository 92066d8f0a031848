/*
 * Read-only view of the server access settings: a label with the localized connector communication
 * mode and an edit button whose clicks go to handlers the controller adds. The button is hidden at
 * construction for users without settings-management rights.
 */
package com.branovia.vmanage.server.client.modules.settings.access;

import com.google.common.base.Strings;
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
import com.branovia.vmanage.server.client.controllers.Permissions;

@Singleton
public class SettingsServerAccessLayout extends Composite {

	private ManagerMessages messages = GinInjector.INSTANCE.getMessages();

	interface MyUiBinder extends UiBinder<Widget, SettingsServerAccessLayout> {
	}

	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

	@UiField
	Label connectorCommunication;

	@UiField
	Button editButton;

	@Inject
	public SettingsServerAccessLayout() {
		initWidget(uiBinder.createAndBindUi(this));
		// The check runs once, when this singleton is built, so a later permission change is not
		// reflected.
		if (!Permissions.canManageSettings()) {
			editButton.setVisible(false);
		}
	}

	public void addEditButtonHandler(ClickHandler handler) {
		editButton.addClickHandler(handler);
	}

	public void fillSettings(SystemSettings settings) {
		// settings must be non-null; a null mode leaves text null, and the label is then set to an
		// empty string.
		String text = null;

		if (settings.getConnectorCommunication() != null) {
			switch (settings.getConnectorCommunication()) {
			case DISABLED:
				text = messages.settingsHypervisorCommunicationDisabled();
				break;
			case ENABLED:
				text = messages.settingsHypervisorCommunicationEnabled();
				break;
			case FOR_CONNECT_ONLY:
				text = messages.settingsHypervisorCommunicationForConnectOnly();
				break;
			}
		}
		connectorCommunication.setText(Strings.nullToEmpty(text));
	}
}

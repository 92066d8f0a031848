/*
 * Presents an editable LDAP directory server form. configure copies a CLdapServer into the bound
 * widgets. On OK, the form checks the port, domain and user fields, builds a new CLdapServer from
 * the widgets and passes it to the registered Handler's onSave. OK and Cancel do nothing until a
 * Handler is set with setHandler. The SSL checkbox sets the default port and whether the
 * certificate-enforcement checkbox is enabled, and the caller reports connection progress through
 * showConnectingStatus. serverId, kept from configure, is copied into the saved object and also
 * decides whether editing the user name clears the password.
 */
package com.branovia.vmanage.server.client.modules.users.directories;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.InputUtils;
import com.branovia.vmanage.server.client.model.CLdapServer;
import com.branovia.vmanage.server.client.modules.users.messages.UsersMessages;
import com.branovia.vmanage.server.client.widgets.MainLayout;
import com.branovia.vmanage.server.client.widgets.ValidationPanel;
import com.branovia.vmanage.server.client.widgets.popup.HasWrapperTextBox;
import com.branovia.vmanage.server.client.widgets.popup.WatermarkedWrapperedPasswordTextBox;
import com.branovia.vmanage.server.client.widgets.popup.WatermarkedWrapperedTextBox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UsersDirForm extends Composite {

	/**
	 * States drawn by showConnectingStatus: NONE hides the status row, WAITING shows a spinner and
	 * blocks OK, and FAIL shows an error text with OK enabled.
	 */
	public static enum ConnectionStatus {
		NONE, WAITING, FAIL
	}

	/**
	 * Callback supplied through setHandler; onSave receives a freshly built CLdapServer, and only
	 * after validate passes.
	 */
	public interface Handler {

		void onSave(CLdapServer ldapServer);

		void onCancel();
	}

	interface MyUiBinder extends UiBinder<Widget, UsersDirForm> {
	}

	/**
	 * Standard LDAP ports; onSslClick swaps between them and the constructor starts the port field
	 * at 389.
	 */
	private final static String DEFAULT_PORT = "389";
	private final static String DEFAULT_SSL_PORT = "636";

	private static MyUiBinder uiBinder = (MyUiBinder) GWT
			.create(MyUiBinder.class);

	@UiField
	ValidationPanel validationPanel;
	@UiField
	CheckBox enabledCheckBox;
	@UiField
	CheckBox sslCheckBox;
	@UiField
	CheckBox enforceCertificateCheckBox;
	@UiField
	Image statusImage;
	@UiField
	HTMLPanel statusIndicator;
	@UiField
	Label statusText;
	@UiField
	TextArea hostName;
	@UiField
	WatermarkedWrapperedTextBox domain;
	@UiField
	HasWrapperTextBox port;
	@UiField
	WatermarkedWrapperedTextBox directoryUser;
	@UiField
	WatermarkedWrapperedPasswordTextBox directoryPassword;
	@UiField
	Element domainTextWrapper;
	@UiField
	Element portTextWrapper;
	@UiField
	Element testUserTextWrapper;
	@UiField
	Element testPasswordTextWrapper;
	@UiField
	TextBox usersBaseDn;
	@UiField
	TextBox groupsBaseDn;
	@UiField
	Anchor okButton;
	@UiField
	Anchor cancelButton;

	private Handler handler;
	
	protected UsersMessages messages = GinInjector.INSTANCE.getUserMessages();
	/**
	 * Id of the server being edited, or null for a new one; set by configure and written back by
	 * collectValues, and a non-null value turns on password clearing when the user name is edited.
	 */
	private Long serverId;
	/**
	 * Prefix for the debug ids of the input widgets; the OK and Cancel anchors get popup_ ids
	 * without it.
	 */
	private static final String DIRECTORY_POPUP = "directoryPopup_";
	
	/**
	 * Creates a new instance of this form.
	 */
	public UsersDirForm() {
		// Must run first so the @UiField widgets exist before the lines below touch them.
		initWidget(uiBinder.createAndBindUi(this));
		domain.setWrapper(domainTextWrapper);
		port.setWrapper(portTextWrapper);
		port.setText(DEFAULT_PORT);
		directoryUser.setWrapper(testUserTextWrapper);
		// Fires on every key release, so for an existing server even one keystroke in the user
		// field empties the password, and a save then carries whatever password is typed again.
		directoryUser.addKeyUpHandler(new KeyUpHandler() {
			
			@Override
			public void onKeyUp(KeyUpEvent event) {
				//on edit, clear password
				if(serverId != null)
					directoryPassword.setText("");
			}
		});
		directoryPassword.setWrapper(testPasswordTextWrapper);
		statusImage.setHeight("14px");
		statusImage.setWidth("14px");
		// NONE hides the status row and enables OK, which stays the state until the caller reports
		// a connection attempt.
		showConnectingStatus(ConnectionStatus.NONE);
		setDebugIds();
	}

	private void setDebugIds() {
		MainLayout.setDebugId(hostName, DIRECTORY_POPUP + "hostName");
		MainLayout.setDebugId(enabledCheckBox, DIRECTORY_POPUP + "enabledCheckBox");
		MainLayout.setDebugId(domain, DIRECTORY_POPUP + "domain");
		MainLayout.setDebugId(port, DIRECTORY_POPUP + "port");
		MainLayout.setDebugId(sslCheckBox, DIRECTORY_POPUP + "sslCheckBox");
		MainLayout.setDebugId(enforceCertificateCheckBox, DIRECTORY_POPUP + "enforceCertificateCheckBox");
		MainLayout.setDebugId(directoryUser, DIRECTORY_POPUP + "directoryUser");
		MainLayout.setDebugId(directoryPassword, DIRECTORY_POPUP + "directoryPassword");
		MainLayout.setDebugId(usersBaseDn, DIRECTORY_POPUP + "usersBaseDn");
		MainLayout.setDebugId(groupsBaseDn, DIRECTORY_POPUP + "groupsBaseDn");
		MainLayout.setDebugId(okButton, "popup_okButton");
		MainLayout.setDebugId(cancelButton, "popup_cancelButton");
	}

	@UiHandler("okButton")
	void onSaveClick(final ClickEvent e) {
		// Hides warnings from the previous attempt; validate shows the panel again if any check
		// fails.
		validationPanel.setVisible(false);
		// With no handler set, clicking OK neither validates nor saves.
		if (handler != null) {
			if (validate()) {
				handler.onSave(collectValues());
			}
		}
	}

	@UiHandler("sslCheckBox")
	void onSslClick(final ClickEvent e) {
		// Toggling SSL overwrites any custom port with a default, e.g. checking it turns 1389 into
		// 636 and unchecking gives 389. Unchecking also clears enforcement, so collectValues then
		// stores sslTrustAll as true.
		if (sslCheckBox.getValue()) {
			port.setText(DEFAULT_SSL_PORT);
		} else {
			port.setText(DEFAULT_PORT);
			enforceCertificateCheckBox.setValue(false);
		}
		enforceCertificateCheckBox.setEnabled(sslCheckBox.getValue());
	}
	
	@UiHandler("cancelButton")
	void onCancelClick(final ClickEvent e) {
		if (handler != null) {
			handler.onCancel();
		}
	}

	public void setHandler(final Handler handler) {
		this.handler = handler;
	}

	public void configure(CLdapServer cLdapServer) {
		serverId = cLdapServer.getId() != null ? cLdapServer.getId() : null;
		// Makes every field editable; the SSL checkbox still holds its old value here, which is
		// why the enforcement checkbox state is recomputed below once SSL is loaded.
		updatedFieldsState(true);
		hostName.setText(getHosts(cLdapServer.getHosts()));
		domain.setText(Strings.nullToEmpty(cLdapServer.getDomain()));
		// A null port leaves the field's current text, such as the 389 default or the last
		// configured value.
		if(cLdapServer.getPort() != null)
			port.setText("" + cLdapServer.getPort());
		sslCheckBox.setValue(cLdapServer.getSsl());
		// The form shows "enforce certificate" while the model stores the opposite, trust-all;
		// collectValues inverts it back.
		enforceCertificateCheckBox.setValue(!cLdapServer.getSslTrustAll());
		enforceCertificateCheckBox.setEnabled(sslCheckBox.getValue());
		directoryUser.setText(cLdapServer.getUserName());
		directoryPassword.setText(cLdapServer.getPassword());
		enabledCheckBox.setValue(cLdapServer.getEnabled());
		directoryPassword.setTitle(messages.userTestPasswordTooltip());
		usersBaseDn.setText(cLdapServer.getUsersBaseDn());
		groupsBaseDn.setText(cLdapServer.getGroupsBaseDn());
	}
	
	
	/**
	 * Joins hosts one per line for the text area, e.g. ["a","b"] becomes "a\nb", and an empty list
	 * gives an empty string; getHostsList splits the text back.
	 */
	private String getHosts(List<String> hosts) {
		StringBuilder sb = new StringBuilder();
		for (String host: hosts) {
			if (sb.length() != 0)
				sb.append("\n");
			sb.append(host);
		}
		return sb.toString();
	}

	/**
	 * Passing false makes the text inputs read-only and disables SSL; enforcement is enabled only
	 * when SSL is both checked and enabled.
	 */
	private void updatedFieldsState(Boolean state) {
		InputUtils.setReadOnly(!state, hostName, domain, port, directoryUser,
				directoryPassword);
		sslCheckBox.setEnabled(state);
		enforceCertificateCheckBox.setEnabled(sslCheckBox.getValue() && sslCheckBox.isEnabled());
	}

	/**
	 * Returns a {@link CLdapServer} containing the values entered in this form.
	 * 
	 * @return - LDAP Server with user's data
	 */
	private CLdapServer collectValues() {
		CLdapServer server = new CLdapServer();
		server.setId(serverId);
		server.setEnabled(enabledCheckBox.getValue());
		server.setDomain(domain.getText());
		// With no hosts typed, the domain becomes the single host, e.g. an empty host area and
		// domain "corp.local" give hosts ["corp.local"]; if both are empty, hosts stay unset.
		if (Strings.isNullOrEmpty(hostName.getText()) && !Strings.isNullOrEmpty(domain.getText())) {
			List<String> hostNameList = Arrays.asList(domain.getText());
			server.setHosts(hostNameList);
		} else if (!Strings.isNullOrEmpty(hostName.getText())) {
			server.setHosts(getHostsList());
		}
		// When reached from onSaveClick, validate has already confirmed that this text parses as
		// an integer.
		server.setPort(Integer.valueOf(port.getText()));
		server.setSsl(sslCheckBox.getValue());
		server.setSslTrustAll(!enforceCertificateCheckBox.getValue());
		server.setUserName(directoryUser.getText());
		server.setPassword(directoryPassword.getText());
		server.setUsersBaseDn(usersBaseDn.getText());
		server.setGroupsBaseDn(groupsBaseDn.getText());
		return server;
	}

	private List<String> getHostsList() {
		// Splits on line feeds; String.split drops trailing empty entries, so "a\nb\n" yields
		// ["a","b"].
		String[] hostsArray = hostName.getText().split("\n");
		return Arrays.asList(hostsArray);
	}
	
	public void showConnectingStatus(ConnectionStatus waiting) {
		showConnectingStatus(waiting, null);
	}
	
	/**
	 * Only WAITING disables OK. FAIL falls back to the generic failure text when errorMessage is
	 * null and leaves the indicator visible. Any other value hides it.
	 */
	public void showConnectingStatus(ConnectionStatus waiting, String errorMessage) {
		
		switch (waiting) {
		case WAITING:
			statusImage.setUrl("style/icons/task_in_progress.gif");
			statusIndicator.setVisible(true);
			statusText.setText(messages.userLDAPConnecting());
			okButton.setEnabled(false);
			break;
		case FAIL:
			statusIndicator.setVisible(true);
			statusText.setText(errorMessage != null ? errorMessage : messages.userLDAPConnectFail());
			statusImage.setUrl("style/icons/red.png");
			okButton.setEnabled(true);
			break;
		default:
			statusIndicator.setVisible(false);
			okButton.setEnabled(true);
			break;
		}
	}
	
	/**
	 * Replaces the panel's warnings with the given ones and shows it; validate reports through
	 * here too.
	 */
	public void showWarn(String... warn) {
		validationPanel.setVisible(true);
		validationPanel.setWarnings(warn);
	}

	/**
	 * Validates all mandatory fields.
	 * 
	 * @return <code>true</code> if all form values are valid.
	 */
	private boolean validate() {
		List<String> warnings = new ArrayList<String>();
		Integer port = null;
		try{
			// Empty or non-numeric text throws NumberFormatException and lands in the catch, e.g.
			// "" or "abc". After a successful parse, only negative values such as "-1" add the
			// warning.
			port = Integer.valueOf(this.port.getText());
			if (Strings.isNullOrEmpty(this.port.getText()) || port < 0){
				warnings.add(messages.userInvalidPort());
			}
		}
		catch(NumberFormatException e){
			warnings.add(messages.userInvalidPort());
		}
		
		// Every check runs, so all problems are reported together instead of stopping at the
		// first.
		if (Strings.isNullOrEmpty(domain.getText())) {
			warnings.add(messages.userEmptyDomainError());
		}
		if (Strings.isNullOrEmpty(directoryUser.getText())) {
			warnings.add(messages.userEmptyUsernameError());
		}
		if (warnings.isEmpty()) {
			return true;
		} else {
			// The sized array lets toArray return a String[] to pass as showWarn's varargs.
			String[] warningsStrings = new String[warnings.size()];
			showWarn(warnings.toArray(warningsStrings));
			return false;
		}
	}
}

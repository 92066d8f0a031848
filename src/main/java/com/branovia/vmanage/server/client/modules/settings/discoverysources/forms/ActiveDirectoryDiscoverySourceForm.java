/*
 * Edits an Active Directory discovery source in a UiBinder form. fillForm loads a source, or
 * defaults for null, and keeps a reference to it; collectData writes the widgets into a given
 * source and keeps that one instead. isValuesChanged compares the widgets with the kept source, so
 * one of those two calls must come first. The SSL box sets the default port and controls whether
 * the certificate box is enabled; that box is stored inverted, as trust-all. The remaining methods
 * tell the hosting dialog about field groups, password handling and port validity.
 */
package com.branovia.vmanage.server.client.modules.settings.discoverysources.forms;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FocusWidget;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.management.discovery.gwt.entities.AbstractDiscoverySource;
import com.branovia.management.discovery.gwt.entities.CActiveDirectoryDiscoverySource;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.modules.settings.discoverysources.messages.DiscoverySourcesMessages;
import com.branovia.vmanage.server.client.widgets.MainLayout;
import com.branovia.vmanage.server.client.widgets.popup.HasWrapperTextBox;

import java.util.Arrays;
import java.util.List;

public class ActiveDirectoryDiscoverySourceForm extends Composite implements DiscoverySourceForm{
	
	interface MyUiBinder extends UiBinder<Widget, ActiveDirectoryDiscoverySourceForm> {
	}
	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);
	private static DiscoverySourcesMessages discoverySourcesMessages = GinInjector.INSTANCE.getDiscoverySourcesMessages();
	
	/**
	 * Standard LDAP ports: 389 plain, 636 over SSL.
	 */
	private static final String DEFAULT_PORT = "389";
	private static final String DEFAULT_SSL_PORT = "636";
	private static final String DEFAULT_QUERY = "(objectCategory=Computer)";
	
	@UiField
	TextBox domainName;
	
	@UiField
	TextBox hostName;
	
	@UiField
	HasWrapperTextBox adPort;
	
	@UiField
	CheckBox sslCheckBox;
	
	@UiField
	CheckBox enforceCertificateCheckBox;
	
	@UiField
	TextBox adUserName;
	
	@UiField
	PasswordTextBox adPassword;
	
	@UiField
	TextBox baseDn;
	
	@UiField
	TextBox query;
	
	private CActiveDirectoryDiscoverySource discoverySource;
	
	public ActiveDirectoryDiscoverySourceForm(){
		// The @UiField widgets only exist after createAndBindUi, so the calls below must follow
		// it.
		initWidget(uiBinder.createAndBindUi(this));
		
		setDebugIds();
		
		setNames();
		
		//Set defaults
		adPort.setText(DEFAULT_PORT);
		// The certificate box starts unchecked and disabled until fillForm or the SSL handler
		// enables it.
		enforceCertificateCheckBox.setValue(false);
		enforceCertificateCheckBox.setEnabled(false);
		query.setText(DEFAULT_QUERY);
	}

	/**
	 * Only these three fields get a localized name.
	 */
	private void setNames() {
		hostName.setName(discoverySourcesMessages.activeDirectoryHostname());
		adUserName.setName(discoverySourcesMessages.activeDirectoryUsername());
		adPassword.setName(discoverySourcesMessages.activeDirectoryPassword());
	}

	@Override
	public void fillForm(AbstractDiscoverySource abstractDiscoverySource) {
		// A null source stays null here; each line below then falls back to null or a default.
		discoverySource = (CActiveDirectoryDiscoverySource)abstractDiscoverySource;
		
		hostName.setValue(abstractDiscoverySource != null ? discoverySource.getHost() : null);
		adUserName.setValue(abstractDiscoverySource != null ? discoverySource.getUserName() : null);
		adPassword.setValue(abstractDiscoverySource != null ? discoverySource.getPassword() : null);
		domainName.setValue(abstractDiscoverySource != null ? discoverySource.getDomain() : null);
		// The int port is shown as text, e.g. 389 becomes "389".
		adPort.setValue(abstractDiscoverySource != null ? ("" + discoverySource.getPort()) : DEFAULT_PORT);
		
		
		sslCheckBox.setValue(abstractDiscoverySource != null ? discoverySource.isSsl() : null);
		//Enforcing the certificate is the inverse of trusting all certificates
		enforceCertificateCheckBox.setValue(abstractDiscoverySource != null ? !discoverySource.isSslTrustAll() : null);
		// The certificate box is editable only while SSL is checked, as in onSslClick.
		enforceCertificateCheckBox.setEnabled(sslCheckBox.getValue());
		baseDn.setValue(abstractDiscoverySource != null ? discoverySource.getBaseDn() : null);
		query.setValue(abstractDiscoverySource != null ? discoverySource.getQuery() : DEFAULT_QUERY);
	}

	@Override
	public void setDebugIds() {	
		MainLayout.setDebugId(hostName, "settingsTab_DISCOVERY_SOURCE_POPUP_hostName");
		MainLayout.setDebugId(domainName, "settingsTab_DISCOVERY_SOURCE_POPUP_domainName");
		MainLayout.setDebugId(adPort, "settingsTab_DISCOVERY_SOURCE_POPUP_adPort");
		MainLayout.setDebugId(adUserName, "settingsTab_DISCOVERY_SOURCE_POPUP_adUserName");
		MainLayout.setDebugId(adPassword, "settingsTab_DISCOVERY_SOURCE_POPUP_adPassword");
		MainLayout.setDebugId(baseDn, "settingsTab_DISCOVERY_SOURCE_POPUP_baseDn");
		MainLayout.setDebugId(query, "settingsTab_DISCOVERY_SOURCE_POPUP_query");
		MainLayout.setDebugId(sslCheckBox, "settingsTab_DISCOVERY_SOURCE_POPUP_sslCheckBox");
		MainLayout.setDebugId(enforceCertificateCheckBox, "settingsTab_DISCOVERY_SOURCE_POPUP_enforceCertificateCheckBox");
	}

	@Override
	public List<FocusWidget> getFieldsThatRequiresPasswordReset() {
		// Lists all nine widgets; getMandatoryFields returns this same list, so the checkboxes
		// count as mandatory too.
		FocusWidget[] textBoxes = new FocusWidget[] { hostName, adUserName, adPassword, domainName, adPort, baseDn, query,
				sslCheckBox, enforceCertificateCheckBox};
		return Arrays.asList(textBoxes);
	}
	
	@Override
	public List<FocusWidget> getOptionalFields() {
		return null;
	}

	@Override
	public List<FocusWidget> getMandatoryFields() {
		return getFieldsThatRequiresPasswordReset();
	}

	@Override
	public void collectData(AbstractDiscoverySource abstractDiscoverySource) {
		// The target replaces the kept reference, so later change checks compare against it.
		discoverySource = (CActiveDirectoryDiscoverySource)abstractDiscoverySource;
		
		discoverySource.setHost(hostName.getValue());
		discoverySource.setDomain(domainName.getValue());
		// parseInt throws NumberFormatException for non-numeric text; isValid reports such text as
		// invalid.
		discoverySource.setPort(Integer.parseInt(adPort.getValue()));
		discoverySource.setSsl(sslCheckBox.getValue());
		// Stored inverted: an unchecked certificate box means trust all certificates.
		discoverySource.setSslTrustAll(!enforceCertificateCheckBox.getValue());
		discoverySource.setUserName(adUserName.getValue());
		discoverySource.setPassword(adPassword.getValue());
		discoverySource.setBaseDn(baseDn.getValue());
		discoverySource.setQuery(query.getValue());
	}
	
	@Override
	public boolean isValuesChanged() {
		// Dereferences every getter of the kept source, so that source and its fields must be
		// non-null. The port is compared as text, so "0389" counts as a change from 389.
		return !discoverySource.getHost().equals(hostName.getValue()) ||
				!discoverySource.getDomain().equals(domainName.getValue()) ||
				!(""+discoverySource.getPort()).equals(adPort.getValue()) ||
				!discoverySource.isSsl().equals(sslCheckBox.getValue()) ||
				!discoverySource.isSslTrustAll().equals(!enforceCertificateCheckBox.getValue()) ||
				!discoverySource.getUserName().equals(adUserName.getValue()) ||
				!discoverySource.getPassword().equals(adPassword.getValue()) ||
				!discoverySource.getBaseDn().equals(baseDn.getValue()) ||
				!discoverySource.getQuery().equals(query.getValue());
	}

	@UiHandler("sslCheckBox")
	void onSslClick(final ClickEvent e) {
		// Each toggle overwrites the port with that mode's default, discarding any custom port;
		// turning SSL off also unchecks the certificate box.
		if(sslCheckBox.getValue())
			adPort.setText(DEFAULT_SSL_PORT);
		else {
			adPort.setText(DEFAULT_PORT);
			enforceCertificateCheckBox.setValue(false);
		}
		enforceCertificateCheckBox.setEnabled(sslCheckBox.getValue());
	}

	@Override
	public void resetPassword() {
		adPassword.setValue(null);
	}

	@Override
	public boolean isPasswordField(FocusWidget textBox) {
		return textBox.equals(adPassword);
	}

	@Override
	public void setMockPassword() {
		// The same placeholder goes into the field and the kept source, so isValuesChanged sees no
		// password change while the field is untouched.
		adPassword.setValue("      ");
		discoverySource.setPassword("      ");
	}

	@Override
	public boolean isValid() {
		try {
			// Examples: "636" is valid; "0" and "-5" fail the check; "abc" throws and returns
			// false. There is no upper bound.
			Integer port = Integer.valueOf(adPort.getText());
			return port > 0;
		}catch (NumberFormatException e){
			return false;
		}
	}

	@Override
	public String invalidErrorMsg() {
		return discoverySourcesMessages.activeDirectoryInvalidPort();
	}
	
}

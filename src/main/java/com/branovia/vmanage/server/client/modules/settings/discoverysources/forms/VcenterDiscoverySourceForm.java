/*
 * Edits the host, user name, password and call rate limit of a vCenter discovery source. fillForm
 * or collectData must run first, because they store the entity that isValuesChanged and
 * setMockPassword read. fillForm copies entity values into the text boxes, collectData copies the
 * box values back, and isValuesChanged compares the two sides field by field. Host, user name and
 * password form both the mandatory list and the password-reset list, while the call rate is the
 * only optional field.
 */
package com.branovia.vmanage.server.client.modules.settings.discoverysources.forms;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FocusWidget;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.management.discovery.gwt.entities.AbstractDiscoverySource;
import com.branovia.management.discovery.gwt.entities.CVCenterDiscoverySource;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.modules.settings.discoverysources.messages.DiscoverySourcesMessages;
import com.branovia.vmanage.server.client.widgets.MainLayout;

import java.util.Arrays;
import java.util.List;

public class VcenterDiscoverySourceForm extends Composite implements DiscoverySourceForm {

	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

	interface MyUiBinder extends UiBinder<Widget, VcenterDiscoverySourceForm> {
	}

	private static ManagerMessages messages = GinInjector.INSTANCE.getMessages();
	private static DiscoverySourcesMessages discoverySourcesMessages = GinInjector.INSTANCE.getDiscoverySourcesMessages();

	@UiField TextBox host;
	@UiField TextBox userName;
	@UiField PasswordTextBox password;
	@UiField TextBox callRate;
	
	/**
	 * Set by fillForm and collectData; read by isValuesChanged and setMockPassword.
	 */
	private CVCenterDiscoverySource discoverySource;
	
	public VcenterDiscoverySourceForm() {
		initWidget(uiBinder.createAndBindUi(this));
		setDebugIds();
		setNames();
	}

	private void setNames() {
		host.setName(discoverySourcesMessages.vCenterFormIpAddressName());
		userName.setName(discoverySourcesMessages.vcenterUserName());
		password.setName(messages.basePassword());
		callRate.setName(discoverySourcesMessages.vCenterFormCallRateLimitName());
	}
	
	@Override
	public void fillForm(AbstractDiscoverySource abstractDiscoverySource) {
		// Casting null succeeds, so a null argument reaches the guards below and every box is
		// given null.
		discoverySource = (CVCenterDiscoverySource) abstractDiscoverySource;
		host.setValue( abstractDiscoverySource!= null ? discoverySource.getHost() : null);
		userName.setValue( abstractDiscoverySource!= null ? discoverySource.getUserName() : null);
		password.setValue( abstractDiscoverySource!= null ? discoverySource.getPassword() : null); 
		// The call rate is stored as an Integer but shown as text; a null limit also gives the box
		// null.
		callRate.setValue(abstractDiscoverySource != null ? (discoverySource.getCallRateLimit() != null ? discoverySource.getCallRateLimit().toString() : null) : null);
	}

	@Override
	public void setDebugIds() {
		MainLayout.setDebugId(host,"settingsTab_DISCOVERY_SOURCE_POPUP_host");
		MainLayout.setDebugId(password,"settingsTab_DISCOVERY_SOURCE_POPUP_password");
		MainLayout.setDebugId(userName,"settingsTab_DISCOVERY_SOURCE_POPUP_userName");
		MainLayout.setDebugId(callRate,"settingsTab_DISCOVERY_SOURCE_POPUP_callRate");
	}

	@Override
	public List<FocusWidget> getFieldsThatRequiresPasswordReset() {
		return Arrays.asList(host, userName, password);
	}

	@Override
	public List<FocusWidget> getOptionalFields() {
		return Arrays.asList(callRate);
	}
	
	@Override
	public List<FocusWidget> getMandatoryFields() {
		// Returns the same three widgets as the password-reset list: host, user name and password.
		return getFieldsThatRequiresPasswordReset();
	}
	
	@Override
	public void collectData(AbstractDiscoverySource abstractDiscoverySource) {
		discoverySource = (CVCenterDiscoverySource) abstractDiscoverySource;
		discoverySource.setHost(host.getValue());
		discoverySource.setPassword(password.getValue());
		discoverySource.setUserName(userName.getValue());
		// Non-numeric or empty text stores null instead of throwing.
		discoverySource.setCallRateLimit(parseIntSafely(callRate.getValue()));
	}

	@Override
	public boolean isValuesChanged() {
		Integer callRateLimit = discoverySource.getCallRateLimit();
		// The entered text is parsed the same way as in collectData, so "abc" and an empty box
		// both compare as null.
		Integer enteredCallRate = parseIntSafely(callRate.getValue());
		// Any differing field counts as a change; the call rate uses a null-aware comparison, so a
		// stored null against an entered "x" is unchanged, while a stored 5 against an entered "6"
		// is a change.
		return !discoverySource.getHost().equals(host.getValue()) || 
				   !discoverySource.getPassword().equals(password.getValue()) ||
				   !discoverySource.getUserName().equals(userName.getValue()) ||
				 !(callRateLimit == null ? enteredCallRate == null : callRateLimit.equals(enteredCallRate));
	}

	private Integer parseIntSafely(String numeric) {
		Integer parsedInt = null;
		try {
			// Integer.parseInt also throws NumberFormatException on null, so null, empty and
			// non-numeric strings all yield null, while "42" yields 42.
			parsedInt = Integer.parseInt(numeric);
		} catch (NumberFormatException e) {
			// not a number: treated as no value
		}
		return parsedInt;
	}

	@Override
	public void resetPassword() {
		password.setValue(null);
	}

	@Override
	public boolean isPasswordField(FocusWidget textBox) {
		return textBox.equals(password);
	}

	@Override
	public void setMockPassword() {
		// Writing the same six-space placeholder to both the box and the entity keeps
		// isValuesChanged from seeing a password change until the user types.
		password.setValue("      ");
		discoverySource.setPassword("      ");
	}

	@Override
	public boolean isValid() {
		// No validation is done here; invalidErrorMsg returns null to match.
		return true;
	}
	
	@Override
	public String invalidErrorMsg() {
		//There not required for now, as we are not validating anything.
		return null;
	}
}

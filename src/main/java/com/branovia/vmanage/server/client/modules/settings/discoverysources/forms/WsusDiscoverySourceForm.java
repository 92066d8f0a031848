/*
 * Edits the single host field of a WSUS discovery source through the same fill, collect and
 * compare cycle as the vCenter form. fillForm stores the entity and shows its host, disabling and
 * graying the box when the entity is in read mode; a null entity clears the box, enables it and
 * removes the gray style. collectData writes the box back to the entity, and isValuesChanged
 * compares the stored host with the box. The form has no password, so the password methods do
 * nothing or return false.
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
import com.branovia.management.discovery.gwt.entities.CWsusDiscoverySource;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.modules.settings.discoverysources.messages.DiscoverySourcesMessages;
import com.branovia.vmanage.server.client.widgets.MainLayout;

import java.util.Arrays;
import java.util.List;

public class WsusDiscoverySourceForm extends Composite implements DiscoverySourceForm {

	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

	interface MyUiBinder extends UiBinder<Widget, WsusDiscoverySourceForm> {
	}

	private static ManagerMessages messages = GinInjector.INSTANCE.getMessages();
	private static DiscoverySourcesMessages discoverySourcesMessages = GinInjector.INSTANCE.getDiscoverySourcesMessages();

	@UiField
	TextBox wsusHost;

	/**
	 * Set by fillForm and collectData; isValuesChanged reads it, so one of those two must run
	 * first.
	 */
	private CWsusDiscoverySource discoverySource;

	public WsusDiscoverySourceForm() {
		initWidget(uiBinder.createAndBindUi(this));
		setDebugIds();
		setNames();
	}

	private void setNames() {
		wsusHost.setName(discoverySourcesMessages.wsusFormIpAddressName());
	}

	@Override
	public void fillForm(AbstractDiscoverySource abstractDiscoverySource) {
		discoverySource = (CWsusDiscoverySource) abstractDiscoverySource;
		if (abstractDiscoverySource != null) {
			wsusHost.setValue(discoverySource.getHost());
			// Read mode disables the box and grays its text so the host cannot be edited.
			if (abstractDiscoverySource.isReadMode()) {
				wsusHost.setEnabled(false);
				wsusHost.addStyleName("grayed_text");
			}
		} else {
			// A null entity means a blank form, so any read-mode lock left by an earlier fill is
			// lifted.
			wsusHost.setValue(null);
			wsusHost.setEnabled(true);
			wsusHost.removeStyleName("grayed_text");
		}
	}

	@Override
	public void setDebugIds() {
		MainLayout.setDebugId(wsusHost, "settingsTab_DISCOVERY_SOURCE_POPUP_wsusHost");
	}

	@Override
	public List<FocusWidget> getFieldsThatRequiresPasswordReset() {
		// The host is the only field, so it makes up both this list and the mandatory one.
		return Arrays.asList(wsusHost);
	}

	@Override
	public List<FocusWidget> getOptionalFields() {
		// Returns null, not an empty list, because the form has no optional fields.
		return null;
	}

	@Override
	public List<FocusWidget> getMandatoryFields() {
		return getFieldsThatRequiresPasswordReset();
	}

	@Override
	public void collectData(AbstractDiscoverySource abstractDiscoverySource) {
		discoverySource = (CWsusDiscoverySource) abstractDiscoverySource;
		discoverySource.setHost(wsusHost.getValue());
	}

	@Override
	public boolean isValuesChanged() {
		// True only when the box text differs from the stored host; for example, a stored "hostA"
		// against a typed "hostB" counts as a change.
		return !discoverySource.getHost().equals(wsusHost.getValue());
	}

	@Override
	public void resetPassword() {
		// no password field on this form
	}

	@Override
	public boolean isPasswordField(FocusWidget textBox) {
		// No widget on this form is a password field.
		return false;
	}

	@Override
	public void setMockPassword() {
		// no password field on this form
	}

	@Override
	public boolean isValid() {
		// No validation is done here; invalidErrorMsg returns null to match.
		return true;
	}

	@Override
	public String invalidErrorMsg() {
		// There not required for now, as we are not validating anything.
		return null;
	}
}

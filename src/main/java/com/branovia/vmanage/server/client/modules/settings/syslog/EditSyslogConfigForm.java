/*
 * Popup form for editing a syslog destination, with address and port text boxes, an enable toggle
 * image, and save, test and cancel links. Save and test reach the single Handler set by the owner
 * only after both fields pass validation, and validation also sets each field's wrapper style.
 * Test results come back through updateConnectionStatus, which puts a status panel in the
 * testResult slot. Turning the toggle off makes both text boxes read-only.
 */
package com.branovia.vmanage.server.client.modules.settings.syslog;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.model.shared.ConnectionStatus;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.InputUtils;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.commons.ToggleHelper;
import com.branovia.vmanage.server.client.modules.settings.commons.ConnectionStatusPanel;

public class EditSyslogConfigForm extends Composite {

	interface MyUiBinder extends UiBinder<Widget, EditSyslogConfigForm> {}

	private static ManagerMessages messages = GinInjector.INSTANCE.getMessages();

	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);
	/**
	 * Port shown by a new form, and whenever fillForm receives a null port.
	 */
	private static final String DEFAULT_PORT_NUMBER = "514";
	

	/**
	 * Callbacks implemented by the form's owner; save and test receive the port already parsed to
	 * an Integer.
	 */
	public interface Handler {
		void save(String syslogIp, Integer syslogPort, Boolean syslogEnabled);
		void test(String syslogIp, Integer syslogPort);
		void cancel();
	}

	@UiField protected TextBox syslogIp;
	@UiField protected TextBox syslogPort;
	@UiField protected Image enableToggle;	
	@UiField protected Anchor saveButton;
	@UiField protected Anchor cancelButton;
	@UiField protected Anchor testButton;
	@UiField protected SimplePanel testResult;
	
	/**
	 * Null until setHandler is called, and every click handler skips its action while it is null.
	 */
	private Handler handler;
	

	@UiHandler("saveButton")
	protected void handleSaveClick(ClickEvent event) {
		if (null != handler && isValid()) {			
			// Integer.valueOf cannot throw here because isValid has already parsed the same text
			// in validatePortNumber.
			handler.save(syslogIp.getText(), Integer.valueOf(syslogPort.getText()), isToggleEnabled());
		}
	}

	@UiHandler("cancelButton")
	protected void handleCancelClick(ClickEvent event) {
		if (null != handler) {
			handler.cancel();
		}
	}
	
	@UiHandler("testButton")
	void onTestClick(final ClickEvent e) {
		// The previous result is cleared even when validation then fails, so a stale status never
		// sits next to invalid input.
		testResult.clear();
		if(handler != null && isValid())
			handler.test(syslogIp.getText(), Integer.valueOf(syslogPort.getText()));
	}

	@UiHandler("enableToggle")
	protected void handleEnableToggleClick(ClickEvent event) {
		// Flips the current toggle state and applies the matching read-only rule to both text
		// boxes in one step.
		updateEnablement(!isToggleEnabled());				
	}

	public EditSyslogConfigForm() {
		initWidget(uiBinder.createAndBindUi(this));
		syslogPort.setText(DEFAULT_PORT_NUMBER);
	}

	public void fillForm(String ip, Integer port,boolean enabled) {
		syslogIp.setText(ip);
		syslogPort.setText(port == null ? DEFAULT_PORT_NUMBER : port.toString());
		updateEnablement(enabled);
	}

	public void setHandler(final Handler handler) {
		this.handler = handler;
	}

	public void updateConnectionStatus(ConnectionStatus status) {
		updateConnectionStatus(status, messages.settingsSyslogSuccessfullySent(), messages.settingsSyslogFailedToSend());
	}
	
	
	private void updateConnectionStatus(ConnectionStatus status ,String succesMessage, String errorMessage)
	{
		// A new panel is built on every call, and setWidget replaces whatever result was shown
		// before; the fourth argument is passed as null.
		ConnectionStatusPanel widget = new ConnectionStatusPanel(status, succesMessage, errorMessage, null);
		this.testResult.setWidget(widget);	
	}	
	
	
	private boolean isValid() {
		// Both checks run before they are combined, so each field gets its valid or invalid style
		// even when the other field has already failed.
		boolean isPortValid = validatePortNumber();
		boolean isIPValid = validateIP(syslogIp);
		return isPortValid && isIPValid;
	}

	private boolean validateIP(final TextBox textBox) {
		// The address check is only a non-empty test, with no format check on the text.
		boolean isValid = validateEmptyness(textBox);
		InputUtils.setFiledWrapperStyle(textBox, isValid);	
		return isValid;
	}
	
	private boolean validateEmptyness(final TextBox textBox) {
		return InputUtils.validateEmptyness(textBox);
	}

	private boolean validatePortNumber() {
		boolean isValid = true;
		try {
			Integer value = Integer.valueOf(syslogPort.getText());
			// Zero and positive values pass, such as "514" and "0"; "-1" fails here and "abc"
			// fails through the caught exception.
			if(value < 0) isValid = false;
		} catch (NumberFormatException e) {
			isValid = false;
		}
		
		InputUtils.setFiledWrapperStyle(syslogPort, isValid);
		return isValid;
	}

	private void updateEnablement(boolean enabled) {
		setToggleStatus(enabled);
		// When disabled, both text boxes become read-only, and enabling makes them editable again.
		InputUtils.setReadOnly(!enabled, syslogIp, syslogPort);
	}

	private boolean isToggleEnabled() {		
		return ToggleHelper.getInstance().isToggleEnabled(enableToggle);
	}

	private void setToggleStatus(boolean enabled) {
		ToggleHelper.getInstance().setToggleStatus(enableToggle, enabled);
	}

}

/*
 * Builds the popup form for editing the log email recipients and the toggle that switches log
 * emails on or off. The text box holds a raw list separated by semicolons. Save and test first
 * validate it through ValidationUtils, then strip all whitespace and pass the result to the
 * registered Handler. Test outcomes are drawn into testResult as a ConnectionStatusPanel. Until
 * setHandler has been called, save, test and cancel clicks do nothing apart from clearing
 * messages.
 */
package com.branovia.vmanage.server.client.modules.settings.emailalerts;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.model.shared.ConnectionStatus;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.InputUtils;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.commons.ToggleHelper;
import com.branovia.vmanage.server.client.modules.settings.commons.ConnectionStatusPanel;
import com.branovia.vmanage.server.shared.ValidationUtils;

public class EmailLogSettingsForm extends Composite
{
	/**
	 * The separator the validator splits the raw text on; it must match the format the saved value
	 * is stored in.
	 */
	private static final String EMAILS_LIST_INPUT_DELIMETER = ";";

	private static ManagerMessages managerMessages = GinInjector.INSTANCE.getMessages();

	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

	interface MyUiBinder extends UiBinder<Widget, EmailLogSettingsForm>
	{
	}

	/**
	 * Set by the owning controller through setHandler; each click handler checks it for null
	 * before acting.
	 */
	private Handler handler;

	@UiField
	protected Image enableToggle;

	@UiField
	protected TextBox email;

	@UiField
	protected Anchor saveButton;

	@UiField
	protected Anchor cancelButton;

	@UiField
	protected Anchor testButton;

	@UiField
	protected SimplePanel testResult;

	@UiField
	Label errorMessage;

	@UiHandler("saveButton")
	protected void handleSaveClick(ClickEvent event)
	{
		// Clears the previous error first, so only the result of this click is shown.
		clearEmailsListInputErrorMessage();
		if (null != handler)
		{
			boolean valid;
			// The assignment keeps the result so the field style below matches it; a failed check
			// skips the save but still marks the field.
			if (valid = isRawEmailsListValid())
			{
				handler.save(convertToListOfValidEmails(), isToggleEnabled());
			}
			setEmailsFieldStyle(valid);
		}
	}

	@UiHandler("testButton")
	void onTestClick(final ClickEvent e)
	{
		// Drops any earlier test result before a new test begins.
		testResult.clear();
		clearEmailsListInputErrorMessage();
		if (handler != null)
		{
			boolean valid;
			if (valid = isRawEmailsListValid())
			{
				handler.test(convertToListOfValidEmails());
			}
			setEmailsFieldStyle(valid);
		}
	}

	@UiHandler("cancelButton")
	protected void handleCancelClick(ClickEvent event)
	{
		if (null != handler)
		{
			handler.cancel();
		}
	}

	@UiHandler("enableToggle")
	protected void handleEnableToggleClick(ClickEvent event)
	{
		// Flips the toggle from its current image state and sets the text box read-only to match,
		// so the address list is locked while log emails are off.
		updateEnablement(!isToggleEnabled());
	}

	public EmailLogSettingsForm()
	{
		initWidget(uiBinder.createAndBindUi(this));
	}

	/**
	 * Resets the error text, shows the stored list and sets the toggle and read-only state; the
	 * emailConfigured argument is not read here.
	 */
	public void configure(String emailAddress, boolean enabled, boolean emailConfigured)
	{
		clearEmailsListInputErrorMessage();

		email.setText(emailAddress);
		updateEnablement(enabled);
	}

	public void setHandler(final Handler handler)
	{
		this.handler = handler;
	}

	public void updateConnectionStatus(ConnectionStatus status)
	{
		updateConnectionStatus(status, managerMessages.emailLogSuccessfullySent(), managerMessages.emailLogFailedToSend());
	}

	private void updateConnectionStatus(ConnectionStatus status, final String succesMessage, final String errorMessage)
	{
		// The panel picks between the success and failure texts based on status; the controller
		// also passes null here while a test is pending.
		ConnectionStatusPanel widget = new ConnectionStatusPanel(status, succesMessage, errorMessage, null);
		testResult.setWidget(widget);
	}

	/**
	 * Only sets the error text when the input is invalid; clearing it is left to callers, through
	 * clearEmailsListInputErrorMessage.
	 */
	public void setEmailsFieldStyle(boolean valid)
	{
		InputUtils.setFiledWrapperStyle(email, valid);
		if (!valid)
		{
			errorMessage.setText(managerMessages.emailInvalidErrorMessage());
		}
	}

	private void updateEnablement(boolean enabled)
	{
		setEnableToggleState(enabled);
		InputUtils.setReadOnly(!enabled, email);
	}

	private boolean isRawEmailsListValid()
	{
		// Validates the raw text, spaces included; the spaces are stripped only afterwards, in
		// convertToListOfValidEmails.
		return ValidationUtils.isRawEmailsListValid(email.getText(), EMAILS_LIST_INPUT_DELIMETER);
	}

	private void clearEmailsListInputErrorMessage()
	{
		errorMessage.setText("");
	}

	private String convertToListOfValidEmails()
	{
		return email.getText().replaceAll("\\s", "");
	}

	private boolean isToggleEnabled()
	{
		return ToggleHelper.getInstance().isToggleEnabled(enableToggle);
	}

	private void setEnableToggleState(boolean enabled)
	{
		ToggleHelper.getInstance().setToggleStatus(enableToggle, enabled);
	}

	/**
	 * Implemented by the controller; save receives the whitespace-free list and the current toggle
	 * state, and test receives only the list.
	 */
	public interface Handler
	{
		void save(String emailAddress, Boolean enabled);

		void test(String raw_emails_list);

		void cancel();
	}

}

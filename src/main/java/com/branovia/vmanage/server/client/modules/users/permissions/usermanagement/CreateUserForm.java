/*
 * UiBinder-built form for an internal user's names, email, username and password, copied to and
 * from a CUser. fillForm loads an existing user and locks the username. collectUserData writes the
 * boxes into a CUser, and validateFields checks that CUser and returns localized warning texts,
 * empty when valid. Validation reads the CUser rather than the widgets, so collectUserData has to
 * be called before validateFields.
 */
package com.branovia.vmanage.server.client.modules.users.permissions.usermanagement;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.model.CUser;
import com.branovia.vmanage.server.client.modules.users.messages.UsersMessages;
import com.branovia.vmanage.server.client.widgets.MainLayout;
import com.branovia.vmanage.server.shared.ValidationUtils;

import java.util.ArrayList;
import java.util.List;

public class CreateUserForm extends Composite {

	interface MyUiBinder extends UiBinder<Widget, CreateUserForm> {
	}

	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);
	
	protected UsersMessages messages = GinInjector.INSTANCE.getUserMessages();
	private static ManagerMessages commonsMessages = GinInjector.INSTANCE.getMessages();

	@UiField
	TextBox firstName;
	@UiField
	TextBox lastName;
	@UiField
	TextBox email;
	@UiField
	PasswordTextBox password;
	@UiField
	TextBox userName;

	
	public CreateUserForm() {
		initWidget(uiBinder.createAndBindUi(this));
		setDebugIds();

	}

	private void setDebugIds() {
		MainLayout.setDebugId(firstName,"userPopup_firstName");
		MainLayout.setDebugId(lastName,"userPopup_lastName");
		MainLayout.setDebugId(email,"userPopup_email");
		MainLayout.setDebugId(password,"userPopup_password");
		MainLayout.setDebugId(userName,"userPopup_userName");
	}

	public void collectUserData(CUser user) { 
		user.setFirstName(firstName.getText());
		user.setLastName(lastName.getText());
		user.setUsername(userName.getText());
		user.setPassword(password.getText());
		user.setEmail(email.getText());
	}
	
	public List<String> validateFields(CUser user) {
		List<String> warnings = new ArrayList<String>();

		// Each of these fields must be populated
		checkIfNullOrEmptyAndAddRelevantMessage(user.getFirstName(), messages.userFirstName(), warnings);
		checkIfNullOrEmptyAndAddRelevantMessage(user.getLastName(), messages.userLastName(), warnings);
		checkIfNullOrEmptyAndAddRelevantMessage(user.getEmail(), messages.userEmailAddress(), warnings);

		// Validate email address
		if (user.getEmail().isEmpty() || ValidationUtils.validateEmail(user.getEmail())) {
			// do nothing
		} else {
			// The format is checked only for a non-empty email, so a blank email gets just the
			// empty-field warning above instead of two.
			warnings.add(messages.controllersInvalidEmail());
		}

		// Validate username
		if (ValidationUtils.UsernameValidation.tooShort == ValidationUtils.validateUsername(user.getUsername())) {
			// At most one username warning is added, because the checks form a single else-if
			// chain.
			warnings.add(messages.controllersShortUsername());
		} else if (ValidationUtils.UsernameValidation.containBrackets == ValidationUtils.validateUsername(user.getUsername())) {
			warnings.add(messages.controllersUsernameHasBrackets());
		}
		else if (!user.getUsername().matches("[a-zA-Z0-9._-]{3,}")) {
			// This pattern runs only when validateUsername reports neither too short nor brackets.
			// Then "j.doe" passes, while "j doe" fails because a space is outside the allowed
			// character class.
			warnings.add(messages.controllersIllegalInternalUsername());
		}

		// Validate password
		checkIfNullOrEmptyAndAddRelevantMessage(user.getPassword(), commonsMessages.basePassword(), warnings);
		// The strength check is skipped for an empty or all-whitespace password, so an empty one
		// gets only the empty-field warning.
		if ((user.getPassword() != null && user.getPassword().trim().length() > 0)
				&& ValidationUtils.checkPasswordStrength(user.getPassword()) == ValidationUtils.PasswordStrength.veryWeak) {
			warnings.add(messages.controllersTooSimplePassword());
		}
		
		return warnings;
	}
	
	/**
	 * Builds the warning from the field's localized label, so the message names the missing field.
	 * Null and empty are treated alike, but text of only spaces counts as filled.
	 */
	private void checkIfNullOrEmptyAndAddRelevantMessage(String value, String fieldName, List<String> warnings) {
		if (value == null || value.isEmpty()) {
			warnings.add(messages.createEmptyFieldErrorMsg(fieldName));
		}
	}

	public void fillForm(CUser user) {
		firstName.setText(user.getFirstName());
		lastName.setText(user.getLastName());
		userName.setText(user.getUsername());
		email.setText(user.getEmail());
		password.setValue(user.getPassword());
		
		// Disabling the box stops a loaded user from being renamed. collectUserData still reads
		// its text, so the loaded username is sent back unchanged.
		userName.setEnabled(false);
		userName.addStyleName("grayed_text");
	}
}

/*
 * Builds the settings tab of a user editor, where a user type is chosen from the selector and the
 * matching input area is filled in: a local-user form, an AZURE_GROUPS form, or a single name
 * field for domain users and groups. Choosing a type shows one area, hides the others, and tells
 * the user management controller whether its apply button may be enabled. For domain types,
 * clicking Validate shows a "Validating..." state and, one second later, asks the async users
 * service whether the name exists. Success stores the returned id in the entry and enables apply.
 * Failure restores the typed text and can show an error dialog. configure sets the edited entry,
 * the mode and the selectable types; isValidTab then checks the active area and shows warnings,
 * and gatherTab copies the values into a stored entry.
 */
package com.branovia.vmanage.server.client.modules.users.permissions.usermanagement;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.controllers.DefaultAsyncCallback;
import com.branovia.vmanage.server.client.model.CLdapGroup;
import com.branovia.vmanage.server.client.model.CLdapUser;
import com.branovia.vmanage.server.client.model.CUser;
import com.branovia.vmanage.server.client.model.PermissionTableEntry;
import com.branovia.vmanage.server.client.modules.library.packagemanagement.PackageManagementResources;
import com.branovia.vmanage.server.client.modules.users.messages.UsersMessages;
import com.branovia.vmanage.server.client.modules.users.permissions.UserRestriction;
import com.branovia.vmanage.server.client.modules.users.permissions.service.UsersGwtServiceAsync;
import com.branovia.vmanage.server.client.modules.users.resources.UsersResources;
import com.branovia.vmanage.server.client.widgets.ErrorDialog;
import com.branovia.vmanage.server.client.widgets.MainLayout;
import com.branovia.vmanage.server.client.widgets.ValidationPanel;

import java.util.ArrayList;
import java.util.List;

public class SettingsPanel extends Composite {

	private static final UsersMessages userMessages = GinInjector.INSTANCE.getUserMessages();
	/**
	 * True only after the latest domain check succeeded. It is cleared on failure and when the
	 * input is focused again, and isValidTab reads it for new domain entries.
	 */
	private boolean isDomainValid = false;
	/**
	 * The panel height before any warnings is captured once, on the first setWarnings call. Later
	 * calls add the warning panel height to that original height rather than to a height that has
	 * already grown.
	 */
	private boolean isFirstSetWarnings = true;
	private int absolutHeight;
	@UiField ValidationPanel validationPanel;

	interface Binder extends UiBinder<Widget, SettingsPanel> {}
	private static final Binder binder = GWT.create(Binder.class);

	private PermissionTableEntry permissionTableEntry;
	@UiField(provided = true) UserSelectorComposite userSelector;
	@UiField InlineLabel domainGroupLabel;
	@UiField(provided = true) CreateUserForm createUserForm;
	@UiField(provided = true) CreateAzureGroupForm createAzureGroupForm;
	@UiField TextBox input;
	@UiField Button validateButton;
	@UiField InlineLabel domainValidImg;
	private static final String SAVING_INDICATION_TEXT = "Validating...";
	private static final String SAVING_INDICATION_STYLE = "validating-and-saving";
	/**
	 * Holds the typed name while the input shows the saving text. The service check sends this
	 * value, not the input text.
	 */
	private String textBeforeSavingIndication = "";
	
	/**
	 * Set only by configure; the constructor's isNew goes to the selector alone. When false, the
	 * forms are prefilled and the domain input stays locked.
	 */
	boolean isNewUser = false;
	private final UsersGwtServiceAsync usersGwtServiceAsync;
	private final PackageManagementResources managementResourcesCss = GWT.create(PackageManagementResources.class);
	private final UsersResources usersCssResource = GWT.create(UsersResources.class);;
	
	/**
	 * Fields marked provided must be created before createAndBindUi, which places them in the
	 * template. The handlers and the hidden initial state come after binding because they touch
	 * bound fields.
	 */
	public SettingsPanel(PermissionTableEntry permissionTableEntry, boolean isNew, UsersGwtServiceAsync usersGwtServiceAsync) {		
		this.usersGwtServiceAsync = usersGwtServiceAsync;
		this.permissionTableEntry = permissionTableEntry;
		userSelector = new UserSelectorComposite(isNew);
		createUserForm = new CreateUserForm();
		createAzureGroupForm = new CreateAzureGroupForm();
		userSelector.setHandler(this::doOnUserTypeSelect);
		initWidget(binder.createAndBindUi(this));
		addInputFieldHandler();
		enableLocalUserFields(false);
		enableDomainFields(false);
		enableAzureGroupFields(false);
		setDebugIds();
	}
	
	private void setDebugIds() {
		MainLayout.setDebugId(userSelector,"userPopup_userSelectorList");
		MainLayout.setDebugId(validateButton,"userPopup_validateButton");
		MainLayout.setDebugId(domainValidImg,"userPopup_domainValidImg");
		MainLayout.setDebugId(createUserForm,"userPopup_createUserForm");
		MainLayout.setDebugId(createAzureGroupForm,"userPopup_createAzureGroupForm");
		MainLayout.setDebugId(input,"userPopup_domainInputFiled");
	}

	private void addInputFieldHandler(){
		// The click applies the saving indication at once and runs the check one second later. The
		// check reads the text that setSavingIndication saved.
		Timer t = new Timer() {
			@Override
			public void run() {
				validateDomainUserOrGroup();
			}
		};

		validateButton.addClickHandler(event -> {
			setSavingIndication();
			t.schedule(1000);
		});
		// The Validate button is disabled after a success, so focusing the input then reopens
		// validation. It re-enables the button, marks the value invalid and disables apply until
		// the name is checked again.
		input.addFocusHandler(event -> {
			if(!validateButton.isEnabled()) {
				setValidateButtonVisibility(true);			
				isDomainValid = false;
				setDomainValidationIcon();
				GinInjector.INSTANCE.getUserManagementController().setApplyButtonEnabled(false);
			}
		});
	}
	
	/**
	 * Does nothing when no type is selected or the input carries the grayed style, which configure
	 * and enableDomainFields add for existing entries. Only the two domain types make a service
	 * call.
	 */
	private void validateDomainUserOrGroup() {		
		String value = textBeforeSavingIndication;
		UserRestriction selectedUserRestriction = userSelector.getSelected();
		if (selectedUserRestriction != null && !input.getStyleName().contains("grayed_text")) {
			switch (selectedUserRestriction) {
				case DOMAIN_USERS:					
					// Users are checked for duplicates by the typed name, and groups by the id the
					// service returns. For example, typing the username of an existing
					// DOMAIN_USERS entry leads to the already-exists dialog instead of storing the
					// id.
					usersGwtServiceAsync.testUserExistenceAndPersist(value, new DefaultAsyncCallback<CLdapUser>() {
						@Override
						public void onSuccess(CLdapUser userName) {
							if (validateDomainUserNotExist(value, selectedUserRestriction)) {
								permissionTableEntry.getUser().setId(userName.getId());
								onValidatingSuccess();
							} else {
								promptUserAlreadyExistErrorDialog(value, selectedUserRestriction);
							}
						}

						@Override
						public void onFailureDo(Throwable caught) {
							onValidatingFailure(caught);				
						}
					});
					break;

				case DOMAIN_GROUPS:
					usersGwtServiceAsync.testGroupExistenceAndPersist(value, new DefaultAsyncCallback<CLdapGroup>() {
						@Override
						public void onSuccess(CLdapGroup groupName) {
							if (validateDomainGroupNotExist(groupName.getId(), selectedUserRestriction)) {
								permissionTableEntry.getUser().setId(groupName.getId());
								onValidatingSuccess();
							} else {
								promptUserAlreadyExistErrorDialog(value, selectedUserRestriction);
							}
						}

						@Override
						public void onFailureDo(Throwable caught) {
							onValidatingFailure(caught);
						}
					});
				break;
			}
		}
	}

	private void promptUserAlreadyExistErrorDialog(String value, UserRestriction selectedUserRestriction) {	
		// Wrapped as an IllegalArgumentException because onValidatingFailure opens an ErrorDialog
		// only for that exception type.
		String message = userMessages.userOrGroupAlreadyExists(selectedUserRestriction.isGroup() ? "Group" : "User", value);
		onValidatingFailure(new IllegalArgumentException(message));
	}
	
	/**
	 * Returns false when any entry in the controller's user list has the same restriction and the
	 * same id; otherwise it returns true.
	 */
	private boolean validateDomainGroupNotExist(long id, UserRestriction selectedUserRestriction) {
		boolean userGroupNotExist = true;
			for (PermissionTableEntry entry : GinInjector.INSTANCE.getUserController().getUsers()) {
				if (entry.getUserRestriction().equals(selectedUserRestriction) && entry.getUser().getId().equals(id)) {
					userGroupNotExist = false;
					break;
				}
			}
		return userGroupNotExist;
	}

	private boolean validateDomainUserNotExist(String username, UserRestriction selectedUserRestriction){
		boolean userGroupNotExist = true;
			for(PermissionTableEntry entry : GinInjector.INSTANCE.getUserController().getUsers()){
				if(entry.getUserRestriction().equals(selectedUserRestriction) && entry.getUser().getUsername().equals(username)) {
					userGroupNotExist = false;
					break;
				}
			}

		return userGroupNotExist;
	}
	
	/**
	 * The typed text must be saved before it is replaced, or the name to validate would be lost.
	 */
	private void setSavingIndication() {
		setValidateButtonVisibility(false);
		input.setEnabled(false);
		input.addStyleName(SAVING_INDICATION_STYLE);
		textBeforeSavingIndication = input.getText();
		input.setText(SAVING_INDICATION_TEXT);		
	}
	
	/**
	 * Exceptions of any other type restore the input without a dialog from this method. The icon
	 * becomes invalid through unsetSavingIndication, which reads the flag set here.
	 */
	private void onValidatingFailure(Throwable caught) {
		setValidateButtonVisibility(true);
		domainValidImg.setVisible(true);
		isDomainValid = false;
		input.setText(textBeforeSavingIndication);
		unsetSavingIndication();
		if (caught instanceof IllegalArgumentException) {
			new ErrorDialog(caught.getMessage()).center();
		} 
	}
	
	/**
	 * The Validate button stays disabled after a success, so the focus handler is what lets the
	 * name be checked again.
	 */
	private void onValidatingSuccess() {		
		domainValidImg.setVisible(true);		
		setValidateButtonVisibility(false);
		isDomainValid = true;
		unsetSavingIndication();
		GinInjector.INSTANCE.getUserManagementController().setApplyButtonEnabled(true);
	}
	
	private void setDomainValidationIcon() {
		if(isDomainValid) {
			domainValidImg.removeStyleName(usersCssResource.css().invalidDomainIcon());
			domainValidImg.addStyleName(usersCssResource.css().validDomainIcon());
		} else {
			domainValidImg.removeStyleName(usersCssResource.css().validDomainIcon());
			domainValidImg.addStyleName(usersCssResource.css().invalidDomainIcon());
		}
	}
	
	/**
	 * Callers set isDomainValid first, because the icon is refreshed from it at the end.
	 */
	private void unsetSavingIndication() {
		input.setText(textBeforeSavingIndication);
		textBeforeSavingIndication = "";
		input.removeStyleName(SAVING_INDICATION_STYLE);
		input.setEnabled(true);
		setDomainValidationIcon();
	}
	
	/**
	 * When the entry has no restriction, the selection is cleared and the select handler is called
	 * directly. This clears the entry's restriction, hides the warnings and disables apply.
	 */
	public void configure(PermissionTableEntry permissionTableEntry, boolean isCreateNew, List<UserRestriction> userRestrictions) {
		this.permissionTableEntry = permissionTableEntry;
		this.isNewUser = isCreateNew;
		setUserTypes(userRestrictions);		
		domainValidImg.setHeight("26px");
		domainValidImg.setVisible(false);
		if (permissionTableEntry.getUserRestriction() != null) {
			userSelector.setSelected(permissionTableEntry.getUserRestriction());
		} else {
			userSelector.setSelected(null);
			doOnUserTypeSelect(null);			
		}
		// An existing entry cannot change type: the element with id userTypeSelectionId is hidden
		// if present and the selector is grayed. Such entries must carry a restriction, since
		// equals is called on it below. Non-local entries show their stored username read-only,
		// with Validate disabled.
		if(!isCreateNew) {
			Element element = DOM.getElementById("userTypeSelectionId");
			if(element != null) {
				element.getStyle().setDisplay(Style.Display.NONE);
			}
			userSelector.addStyleName(managementResourcesCss.css().unClickableItem());
			userSelector.addStyleName("grayed_text");
			if(!permissionTableEntry.getUserRestriction().equals(UserRestriction.LOCAL_USERS)) {
				input.setText(permissionTableEntry.getUser().getUsername());				
				input.addStyleName("grayed_text");
				input.setEnabled(false);
				setValidateButtonVisibility(false);
			}			
		}			
	}
	
	/**
	 * Toggles the enabled state rather than visibility. setStyleName replaces every other style
	 * name on the button with the single matching class.
	 */
	private void setValidateButtonVisibility(boolean enabled) {
		if (enabled) {
			validateButton.setEnabled(true);
			validateButton.setStyleName(usersCssResource.css().validateDomainButton());
		} else {
			validateButton.setEnabled(false);
			validateButton.setStyleName(usersCssResource.css().validateDomainDisabledButton());
		}
	}
	
	private void setUserTypes(List<UserRestriction> userRestrictions) {
		userSelector.setObjects(userRestrictions);
	}
	
	/**
	 * Apply-button outcome by type: domain types enable it only when editing, because a new name
	 * must be validated first. LOCAL_USERS enables it, and null leaves it disabled. AZURE_GROUPS
	 * has no return, so it continues through default and reaches the final call with enabled true.
	 */
	private void doOnUserTypeSelect(UserRestriction userRestriction) {
		boolean enabled = false;
		// The entry's restriction follows every selection, including null.
		permissionTableEntry.setUserRestriction(userRestriction);
		validationPanel.setVisible(false);
		
		if (userRestriction != null) {
			switch (userRestriction) {
				case DOMAIN_USERS:
				case DOMAIN_GROUPS:
					enableDomainFields(true);
					enableLocalUserFields(false);
					enableAzureGroupFields(false);
					enabled = !isNewUser;
					GinInjector.INSTANCE.getUserManagementController().setApplyButtonEnabled(enabled);
					return;
				case LOCAL_USERS:
					enableLocalUserFields(true);
					enableDomainFields(false);
					enableAzureGroupFields(false);
					enabled = true;
					GinInjector.INSTANCE.getUserManagementController().setApplyButtonEnabled(enabled);				
					return;
				case AZURE_GROUPS:
					enableLocalUserFields(false);
					enableDomainFields(false);
					enableAzureGroupFields(true);
					enabled = true;
				default:
					new ErrorDialog("Invalid user type"); //TODO move to messages
			}
			
		} 
		GinInjector.INSTANCE.getUserManagementController().setApplyButtonEnabled(enabled);
	}
	

	/**
	 * Shows or hides the AZURE_GROUPS form. When it is shown for an existing entry, the form is
	 * filled from the entry's user.
	 */
	private void enableAzureGroupFields(boolean isEnabled) {
		this.createAzureGroupForm.setVisible(isEnabled);
		if (isEnabled && !isNewUser) { //Fill the form if opening an existing user
			createAzureGroupForm.fillForm(permissionTableEntry.getUser());
		}
	}

	private void enableLocalUserFields(boolean isEnabled) {
		this.createUserForm.setVisible(isEnabled);
		if (isEnabled && !isNewUser) { //Fill the form if opening an existing user
			createUserForm.fillForm(permissionTableEntry.getUser());
		}
	}

	/**
	 * The selector must already hold a non-null choice when enabling, because the label text is
	 * picked from it. For existing entries the input is grayed, which also makes the check a
	 * no-op, and Validate is hidden.
	 */
	private void enableDomainFields(boolean isEnabled) {
		input.setVisible(isEnabled);
		domainGroupLabel.setVisible(isEnabled);
		validateButton.setVisible(isEnabled);
		if(isEnabled) {			
			domainGroupLabel.setText(userSelector.getSelected().equals(UserRestriction.DOMAIN_GROUPS) ? userMessages.enterGroupName() : userMessages.enterUserName());
			if(!isNewUser) {				
				input.addStyleName("grayed_text");
				validateButton.setVisible(false);
			}
		}
	}

	/**
	 * The form-based types are validated on a fresh CUser, so the edited entry is not changed.
	 * Domain types are checked only for new entries. For example, a new DOMAIN_GROUPS entry with
	 * text typed but never validated gets the invalidDomain warning. Existing domain entries
	 * always pass. A type must be selected, since equals is called on it.
	 */
	public boolean isValidTab() {
		boolean isValid = true;
		List<String> warnings = new ArrayList<>();
		UserRestriction selectedUserRestriction = getSelectedUserRestriction();
		
		if(selectedUserRestriction.equals(UserRestriction.LOCAL_USERS)) {
			CUser cUser = new CUser();
			createUserForm.collectUserData(cUser);
			warnings = createUserForm.validateFields(cUser);
			if(!warnings.isEmpty()) {
				isValid = false;
			}			
		} else if(selectedUserRestriction.equals(UserRestriction.AZURE_GROUPS)) {
			CUser cUser = new CUser();
			createAzureGroupForm.collectUserData(cUser);
			warnings = createAzureGroupForm.validateFields(cUser);
			if(!warnings.isEmpty()) {
				isValid = false;
			}
		} else if(isNewUser) {
			String domainType = selectedUserRestriction == UserRestriction.DOMAIN_GROUPS ? userMessages.domainGroup() : userMessages.domainUser();
			if(input.getText().isEmpty()) {				
				warnings.add(userMessages.domainFiledEmpty(domainType));
				isValid = false;
			} else if(!isDomainValid){
				warnings.add(userMessages.invalidDomain(domainType));
				isValid = false;
			}
		}
		
		if(!warnings.isEmpty()) {
			setWarnings(warnings.toArray(new String[]{}));
		}
		
		return isValid;
	}
	
	/**
	 * Switches the editor to the settings tab, then sizes both this panel and its parent to the
	 * base height plus the warning panel height. For example, a 300px base and 60px of warnings
	 * give 360px for both.
	 */
	private void setWarnings(String[] warns) {
		GinInjector.INSTANCE.getUserManagementController().getUserManagementPanel().switchToSettings();
		if(isFirstSetWarnings) {
			absolutHeight = getOffsetHeight();
			isFirstSetWarnings = false;
		}
		validationPanel.setWarnings(warns);
		int dHeight = validationPanel.getOffsetHeight();
		int totalHeight = dHeight + absolutHeight;
		getParent().setHeight(totalHeight + "px");
		setHeight(totalHeight + "px");
	}
	
	
	/**
	 * A new entry reuses the panel entry's user object, whose id the domain check may have set. An
	 * existing entry's stored user is updated in place. Domain types contribute only the text in
	 * the input as the username.
	 */
	public PermissionTableEntry gatherTab(PermissionTableEntry storedPermissionTableEntry) {
		UserRestriction selectedUserRestriction = getSelectedUserRestriction();		
		CUser cUser = isNewUser ? permissionTableEntry.getUser() : storedPermissionTableEntry.getUser();		
		if(userSelector.getSelected().equals(UserRestriction.LOCAL_USERS)) {
			createUserForm.collectUserData(cUser);
		} else if(userSelector.getSelected().equals(UserRestriction.AZURE_GROUPS)) {
			createAzureGroupForm.collectUserData(cUser);
		} else {
			cUser.setUsername(input.getValue());
		}
		
		storedPermissionTableEntry.setUser(cUser);
		storedPermissionTableEntry.setUserRestriction(selectedUserRestriction);
		return storedPermissionTableEntry;
	}
	
	public UserRestriction getSelectedUserRestriction() {
		return userSelector.getSelected();	
	}
}

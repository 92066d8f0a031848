/*
 * Declares the localized strings for the user management screens. It covers local users, LDAP
 * directory settings and test fields, watermarks and tooltips, validation and controller errors,
 * user table headers, API key dialogs, and domain or Azure groups. GWT.create on a Messages
 * interface yields an implementation that returns the current locale's text for each method;
 * methods with arguments insert them into their message pattern. The directory form uses
 * userLDAPConnecting, userLDAPConnectFail, userInvalidPort, userEmptyDomainError,
 * userEmptyUsernameError and userTestPasswordTooltip.
 */
package com.branovia.vmanage.server.client.modules.users.messages;

import com.google.gwt.i18n.client.Messages;

public interface UsersMessages extends Messages {

	/*
	 * Local users
	 */

	//toolbar buttons text
	String userUsersDirectory();
	

	/*
	 * LDAP Users
	 */
	String userHostnames();

	String userPort();

	String userBranoviaAdminGroupNames();

	String userTestUser();

	String userTestPassword();

	String userTestUserStatusAndGroups();

	// watermarked text in input boxes
	String userHostWatermark();

	String userDomainWatermark();

	String userAdminGroupsWatermark();

	String userTestUserWatermark();

	String userTestPasswordTooltip();

	// Error messages
	String userTestGroupsError();

	/**
	 * Counts arrive already converted to String, so they are inserted as given rather than
	 * formatted as numbers.
	 */
	String userSelectedAll(String totalPermissions);

	String userSelectAbsoluteAll(String totalSmartGroups);

	String userSelectedAbsoluteAll(String totalSmartGroups);
	
	String userCreateUser();
	
	String userDeleteUser();
	
	String userUserRoles();
	
	String userLDAPUser();
	
	String userLDAPUserPassword();

	/**
	 * Shown by the directory form while the status is WAITING; userLDAPConnectFail is the FAIL
	 * text when no specific error message is passed.
	 */
	String userLDAPConnecting();
	
	String userLDAPConnectFail();
	
	String userInvalidPort();
	
	String userEmptyHostError();
	
	String userEmptyDomainError();
	
	String userEmptyUsernameError();

	String userLdapUserPasswordTooltip();
	
	String userCreateNewUser();
	
	String userFirstName();
	
	String userLastName();
	
	String userEmailAddress();
	
	String userEditUser();
	
	String userEditUserRoles();
	
	String userAvailableRoles();
	
	String userAssignedRoles();
	
	String userAllowApiAccess();
	
	String userApiKey();
	
	String userApiKeyGenerate();
	
	String userApiKeyGenerateQuestion();

	String userApiKeyReGenerateOKButton();

	String userApiKeyReGenerateCancelButton();

	String userApiKeyReGenerateTitle();

	String userApiKeyReGenerateQuestion();
	
	String userNoSmartGroupFoundToAssign();
	
	String controllersUserTableUsername();
	
	String controllersUserTableFirstName();
	
	String controllersUserTableLastName();
	
	String controllersUserTableEmail();
	
	String controllersUserTableSmartGroups();

	String controllersCantGetRolesList();

	String controllersErrorSavingRoles();

	String controllersUser();
	
	String controllersUsers();

	String controllersCantDeleteLDAPUser();

	String controllersNotUniqueUsername();

	String controllersNotUniqueEmail();

	String controllersIllegalInternalUsername();

	String controllersShortUsername();

	String controllersUsernameHasBrackets();

	String controllersInvalidEmail();

	String controllersTooSimplePassword();

	String azureGroupNotValidIdMessage();
	
	String createEmptyFieldErrorMsg(String fieldDisplayName);

	String controllersUserDirectoriesEnabled();

	String controllersUserDirectoriesHosts();

	String userDirectoryAlreadyExists();

	String controllersUserDirectoriesPort();

	String removingInProgress();

	/**
	 * Takes the directory's hosts as a single display string for the confirmation text.
	 */
	String controllersDeleteUserDirConfirmation(String userDirHosts);

	String localUser();

	/*
	 * Domain users
	 */
	
	String domainUser();

	String domainGroup();

	String azureGroup();

	String azureGroupIdLabel();

	String azureGroupNameLabel();

	String controllersUserTableUserNameGroups();

	String controllersUserTableName();

	String controllersUserTableRoles();

	String controllersUserAdministratorPermissionLabel();

	String controllersUserTableServers();

	String controllersUserTableLastLogin();

	String controllersUserTableTools();

	String controllersDomainGroup();

	String selectUserType();

	String enterGroupName();

	String enterUserName();

	String userSetAsAdministratorLabel();

	String userSetAsAdministratorExplanation();

	String userApiKeyGenerateExplanation();

	String add();

	String edit();

	String invalidDomain(String domain);

	String domainFiledEmpty(String fieldError);

	String usersToolsHeader();

	String usersServersScopeHeader();

	String validateDomainButton();

	/**
	 * Two arguments, placed into the pattern in order: the user or group, then the domain.
	 */
	String userOrGroupAlreadyExists(String groupOrUser,String domain);

	String controllersUserDirectoriesDomain();

	String userPermissionsHeader();

	String selectRoles();

	String controllersNotUniqueGroup();

	String controllersNotUniqueAzureGroup();

	String controllersUserTableEnableUser(String username);

	String controllersUserTableDisableUser(String username);

}

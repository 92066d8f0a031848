/*
 * Declares the localized strings for the roles pages: permission labels and tooltips, validation
 * errors, page texts and the role edit popup. GWT.create on a Messages interface yields an
 * implementation that returns the current locale's text for each method, looked up by method name.
 * deleteRoleConfirmMessage inserts its roleName argument into its pattern.
 */
package com.branovia.vmanage.server.client.modules.users.messages;

import com.google.gwt.i18n.client.Messages;

public interface RolesMessages extends Messages {
	
	/*
	 *  Permissions 
	 */
	
	String createAndEditOwnPolicyTooltip();
	
	/**
	 * The lookup key is the method name exactly as written, capital E included.
	 */
	String EditAllPolicyRulesTooltip();
	
	String manageTags();
	
	String assignTags();

	String editAccounts();
	
	String assignAccounts();
	
	String manageSmartGroup();
	
	String applyServices();
	
	String startStopServices();
	
	String serverDrillDown();
	
	String policyRulesServices();
	
	String operateMgtServices();
	
	String manageAutomationScripts();
	
	String administration();
	
	String libraryTooltip();

	String manageSettings();
	
	String manageServersTooltip();
	
	String manageServers();
	
	/*
	 * Error messages
	 */
	
	String roleNameEmpty();
	
	String permissionsSelectionEmpty();

	/*
	 * Page
	 */
	
	String manageRoles();
	
	String newRole();
	
	String deleteRoleConfirmMessage(String roleName);
	
	/*
	 * Popup
	 */
	
	String editRole();
	
	String roleName();

	String selectPermissionsForRole();
	
	String viewActivities();
	
	String viewLogsAndAlerts();
	
	String viewLogsAndAlertsTooltip();
	
	String createAndEditOwnPolicyRules();
	
	String editAllRules();
	
	String editMgtServices();
	
	String manageTagsTooltip();

	String editAccountsTooltip();

	String createScriptTask();

	String editScriptTask();

	String deleteScriptTask();

	String copyTask();

	String downloadScript();

	String runTask();

	String cancelTask();

	String viewServerLogsTooltip();


}

/*
 * Maps a Permission to a localized display label and tooltip, taking text from the roles messages
 * and, for MANAGE_USERS, from the common messages. The two switches cover different sets: getName
 * has 23 cases, while getTootip handles only the first 16 of them, and nine of its tooltips reuse
 * the label's message. Any permission without a case falls through to default and yields null, so
 * callers must cope with a missing label or tooltip.
 */
package com.branovia.vmanage.server.client.modules.users.permissions.roles;

import com.branovia.model.shared.Permission;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.modules.users.messages.RolesMessages;

public class PermissionToPrettyName {

	/**
	 * Both bundles are taken from the static injector when an instance is created.
	 */
	private RolesMessages rolesMessages = GinInjector.INSTANCE.getRolesMessages();
	private ManagerMessages commonsMessages = GinInjector.INSTANCE.getMessages();

	/**
	 * For example VIEW_ACTIVITIES yields rolesMessages.viewActivities(), while a permission with
	 * no case leaves permissionName null; a null argument throws a NullPointerException at the
	 * switch.
	 */
	public String getName(Permission permission) {
		String permissionName = null;

		switch (permission) {
		case VIEW_ACTIVITIES:
			permissionName = rolesMessages.viewActivities();
			break;			
		case VIEW_LOGS_AND_ALERTS:
			permissionName = rolesMessages.viewLogsAndAlerts();
			break;					
		case MANAGE_USERS:
			permissionName = commonsMessages.manageUsers();
			break;
		case MANAGE_SETTINGS:
			permissionName = rolesMessages.manageSettings();
			break;	
		case MANAGE_LIBRARY:
			// The message names do not mirror the constants here: MANAGE_LIBRARY uses
			// editMgtServices, MANAGE_DISCOVERY_SOURCE uses manageServers and ACCESS_LOGS uses
			// serverDrillDown.
			permissionName = rolesMessages.editMgtServices();
			break;
		case MANAGE_DISCOVERY_SOURCE:
			permissionName = rolesMessages.manageServers();
			break;	
		case CREATE_EDIT_RULES:
			permissionName = rolesMessages.createAndEditOwnPolicyRules();
			break;
		case EDIT_ALL_RULES:
			permissionName = rolesMessages.editAllRules();
			break;	
		case MANAGE_TAGS:
			permissionName = rolesMessages.manageTags();	
			break;
		case ASSIGN_TAGS:
			permissionName = rolesMessages.assignTags();	
			break;			
		case MANAGE_GLOBAL_ACCOUNTS:
			permissionName = rolesMessages.editAccounts();
			break;
		case ASSIGN_GLOBAL_ACCOUNTS:
			permissionName = rolesMessages.assignAccounts();
			break;	
		case MANAGE_GLOBAL_SMART_GROUPS:
			permissionName = rolesMessages.manageSmartGroup(); 
			break;	
		case ACCESS_LOGS:
			permissionName = rolesMessages.serverDrillDown();
			break;
		case APPLY_SERVICE:
			permissionName = rolesMessages.applyServices();
			break;
		case START_AND_STOP_SERVICE:
			permissionName = rolesMessages.startStopServices();
			break;
		// These seven script and task permissions have labels but no tooltip case, so getTootip
		// returns null for them.
		case CREATE_SCRIPT_TASK:
			permissionName = rolesMessages.createScriptTask();
			break;
		case EDIT_SCRIPT_TASK:
			permissionName = rolesMessages.editScriptTask();
			break;
		case DELETE_SCRIPT_TASK:
			permissionName = rolesMessages.deleteScriptTask();
			break;	
		case COPY_TASK:
			permissionName = rolesMessages.copyTask();
			break;		
		case DOWNLOAD_SCRIPT:
			permissionName = rolesMessages.downloadScript();
			break;			
		case RUN_TASK:
			permissionName = rolesMessages.runTask();
			break;	
		case CANCEL_TASK:
			permissionName = rolesMessages.cancelTask();
			break;			
		default:
			break;
		}
		return  permissionName;
	}

	/**
	 * Only VIEW_LOGS_AND_ALERTS, MANAGE_DISCOVERY_SOURCE, CREATE_EDIT_RULES, EDIT_ALL_RULES,
	 * MANAGE_TAGS, MANAGE_GLOBAL_ACCOUNTS and ACCESS_LOGS have dedicated tooltip messages; every
	 * other case returns the same text as getName.
	 */
	public String getTootip(Permission permission) {
		String premissionTooltip = null;

		switch (permission) {
		case VIEW_ACTIVITIES:
			premissionTooltip = rolesMessages.viewActivities();
			break;			
		case VIEW_LOGS_AND_ALERTS:
			premissionTooltip = rolesMessages.viewLogsAndAlertsTooltip();
			break;					
		case MANAGE_USERS:
			premissionTooltip = commonsMessages.manageUsers();
			break;
		case MANAGE_SETTINGS:
			premissionTooltip = rolesMessages.manageSettings();
			break;	
		case MANAGE_LIBRARY:
			premissionTooltip = rolesMessages.editMgtServices();
			break;
		case MANAGE_DISCOVERY_SOURCE:
			premissionTooltip = rolesMessages.manageServersTooltip();
			break;	
		case CREATE_EDIT_RULES:
			premissionTooltip = rolesMessages.createAndEditOwnPolicyTooltip();
			break;
		case EDIT_ALL_RULES:
			premissionTooltip = rolesMessages.EditAllPolicyRulesTooltip();
			break;	
		case MANAGE_TAGS:
			premissionTooltip = rolesMessages.manageTagsTooltip();	
			break;
		case ASSIGN_TAGS:
			premissionTooltip = rolesMessages.assignTags();	
			break;			
		case MANAGE_GLOBAL_ACCOUNTS:
			premissionTooltip = rolesMessages.editAccountsTooltip();
			break;
		case ASSIGN_GLOBAL_ACCOUNTS:
			premissionTooltip = rolesMessages.assignAccounts();
			break;	
		case MANAGE_GLOBAL_SMART_GROUPS:
			premissionTooltip = rolesMessages.manageSmartGroup(); 
			break;	
		case ACCESS_LOGS:
			premissionTooltip = rolesMessages.viewServerLogsTooltip();
			break;
		case APPLY_SERVICE:
			premissionTooltip = rolesMessages.applyServices();
			break;
		case START_AND_STOP_SERVICE:
			premissionTooltip = rolesMessages.startStopServices();
			break;	
		// The script and task permissions, and any other unlisted one, end here and return null.
		default:
			break;
		}
		return premissionTooltip;
	}

}

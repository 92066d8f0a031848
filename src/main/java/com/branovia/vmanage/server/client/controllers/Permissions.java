/*
 * Static checks of what the logged-in user may do, reading the current user from the main layout
 * controller through GinInjector on every call. Most checks go through hasPermission, where an
 * admin passes every check and other users need the permission in their set. A null user fails
 * those checks. Agent checks instead look for a tool permission by tool name, and
 * inLimitedFunctionalityMode depends only on whether an admin message is present.
 */
package com.branovia.vmanage.server.client.controllers;

import com.branovia.model.shared.Permission;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.model.CAdminMessage;
import com.branovia.vmanage.server.client.model.CToolPermission;
import com.branovia.vmanage.server.client.model.CUser;
import com.branovia.vmanage.server.shared.Tool;

public class Permissions {

	private Permissions() {
	}

	public static boolean canManageSmartGroups() {
		return hasPermission(Permission.MANAGE_GLOBAL_SMART_GROUPS);
	}
	
	public static boolean canManageUsers() {
		return hasPermission(Permission.MANAGE_USERS);
	}

	public static boolean canManageSettings() {
		return hasPermission(Permission.MANAGE_SETTINGS);
	}
	
	public static boolean canManageAllAgents() {
		CUser user = getLoggedinUser();
		return user != null && user.isAdmin();
	}

	/**
	 * True for admins or for anyone holding at least one tool permission; false when nobody is
	 * logged in.
	 */
	public static boolean canManageAnAgent() {
		CUser user = getLoggedinUser();
		return user != null && (user.isAdmin() || !user.getToolPermissions().isEmpty());
	}

	/**
	 * Unlike canManageAnAgent there is no null check, so a logged-in user is required. The lookup
	 * builds a CToolPermission carrying only the tool name and finds a match through that class's
	 * equality.
	 */
	public static boolean canManageAgent(Tool tool) {
		CUser user = getLoggedinUser();
		return user.isAdmin() || user.getToolPermissions().contains(new CToolPermission().setToolName(tool.getName()));
	}
	
	public static boolean canUploadAgentPackages() {
		return hasPermission(Permission.MANAGE_LIBRARY);
	}
	
	public static boolean canManageBranovia() {
		CUser user = getLoggedinUser();
		// Same lookup as canManageAgent, but for the fixed tool name "vlink".
		return user.isAdmin() || user.getToolPermissions().contains(new CToolPermission().setToolName("vlink"));
	}
	
	public static boolean canManageServers() {
		return hasPermission(Permission.MANAGE_DISCOVERY_SOURCE);
	}

	public static boolean canManagePublicAccounts() {
		return hasPermission(Permission.MANAGE_GLOBAL_ACCOUNTS);
	}

	public static boolean canAssignGlobalAccounts() {
		return hasPermission(Permission.ASSIGN_GLOBAL_ACCOUNTS);
	}

	public static boolean canManageRules() {
		return hasPermission(Permission.CREATE_EDIT_RULES);
	}

	public static boolean canEditAllRules() {
		return hasPermission(Permission.EDIT_ALL_RULES);
	}

	public static boolean isAdminUser() {
		CUser user = getLoggedinUser();
		return user != null && user.isAdmin();
	}

	public static boolean canManageLibrary() {
		return hasPermission(Permission.MANAGE_LIBRARY);
	}

	public static boolean canViewActivities(){
		return hasPermission(Permission.VIEW_ACTIVITIES);
	}
	
	public static boolean canViewLogsAndAlerts(){
		return hasPermission(Permission.VIEW_LOGS_AND_ALERTS);
	}
	
	public static boolean canApplyServices() {
		return hasPermission(Permission.APPLY_SERVICE);
	}
	
	public static boolean canStartAndStopServices() {
		return hasPermission(Permission.START_AND_STOP_SERVICE);
	}
	
	public static boolean canAccessLog(){
		return hasPermission(Permission.ACCESS_LOGS);
	}

	public static boolean canManageTags() {
		return hasPermission(Permission.MANAGE_TAGS);
	}

	public static boolean canAssignTags() {
		return hasPermission(Permission.ASSIGN_TAGS);
	}

	public static boolean inLimitedFunctionalityMode() {
		CAdminMessage currentAdminMessage = GinInjector.INSTANCE.getMainLayoutContorller().getCurrentAdminMessage();
		// The message object is compared with a String, so in practice this returns true whenever
		// the layout controller reports any current admin message.
		return currentAdminMessage != null && !"".equals(currentAdminMessage);
	}

	/**
	 * Admins bypass the permission set entirely; for other users the enum value must be in
	 * getPermissions().
	 */
	private static boolean hasPermission(Permission permission) {
		CUser user = getLoggedinUser();
		return user != null && (user.isAdmin() || user.getPermissions().contains(permission));
	}
	
	private static CUser getLoggedinUser() {
		return GinInjector.INSTANCE.getMainLayoutContorller().getCurrentUser();
	}
}

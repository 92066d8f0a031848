/*
 * Holds one on/off flag for each permission area of a user, such as viewing activities, managing
 * users or running tasks. Each setter returns the object itself, so flags can be chained, as in
 * new BasicAccessDto().setManageTags(true).setAssignTags(true), while setAll sets every flag at
 * once. A new object starts with every flag false.
 */
package com.branovia.vmanage.server.rest;

public class BasicAccessDto {

	private boolean viewActivities;
	private boolean viewLogsAndAlerts;
	private boolean manageSettings;
	private boolean manageUsers;
	private boolean manageLibrary;
	private boolean manageDiscoverySource;
	private boolean editRules;
	/**
	 * Stored apart from editRules; setting one flag never changes the other.
	 */
	private boolean editAllRules;
	private boolean manageTags;
	/**
	 * Independent of manageTags; in this class no flag implies or clears any other.
	 */
	private boolean assignTags;
	private boolean manageGlobalAccounts;
	private boolean assignGlobalAccounts;
	private boolean manageGlobalSmartGroups;
	private boolean accessEpLogs; 
	private boolean applyService;
	private boolean startAndStopService;
	private boolean runTasks; 
	
	public BasicAccessDto() {
		super();
	}

	public BasicAccessDto setViewActivities(boolean viewActivities) {
		this.viewActivities = viewActivities;
		return this;
	}

	public boolean getViewActivities() {
		return viewActivities;
	}
	
	public BasicAccessDto setViewLogsAndAlerts(boolean viewLogsAndAlerts) {
		this.viewLogsAndAlerts = viewLogsAndAlerts;
		return this;
	}

	public boolean getViewLogsAndAlerts() {
		return viewLogsAndAlerts;
	}

	public BasicAccessDto setManageSettings(boolean manageSettings) {
		this.manageSettings = manageSettings;
		return this;
	}

	public boolean getManageSettings() {
		return manageSettings;
	}
	
	public BasicAccessDto setManageUsers(boolean manageUsers) {
		this.manageUsers = manageUsers;
		return this;
	}

	public boolean getManageUsers() {
		return manageUsers;
	}
	
	public BasicAccessDto setManageLibrary(boolean manageLibrary) {
		this.manageLibrary = manageLibrary;
		return this;
	}

	public boolean getManageLibrary() {
		return manageLibrary;
	}
	
	public BasicAccessDto setManageDiscoverySource(boolean manageDiscoverySource) {
		this.manageDiscoverySource = manageDiscoverySource;
		return this;
	}

	public boolean getManageDiscoverySource() {
		return manageDiscoverySource;
	}
	
	public BasicAccessDto setEditRules(boolean editRules) {
		this.editRules = editRules;
		return this;
	}

	public boolean getEditRules() {
		return editRules;
	}
	
	public BasicAccessDto setEditAllRules(boolean editAllRules) {
		this.editAllRules = editAllRules;
		return this;
	}

	public boolean getEditAllRules() {
		return editAllRules;
	}

	public BasicAccessDto setManageTags(boolean manageTags) {
		this.manageTags = manageTags;
		return this;
	}

	public boolean getManageTags() {
		return manageTags;
	}

	public BasicAccessDto setAssignTags(boolean assignTags) {
		this.assignTags = assignTags;
		return this;
	}

	public boolean getAssignTags() {
		return assignTags;
	}
	
	public BasicAccessDto setManageGlobalAccounts(boolean manageGlobalAccounts) {
		this.manageGlobalAccounts = manageGlobalAccounts;
		return this;
	}

	public boolean getManageGlobalAccounts() {
		return manageGlobalAccounts;
	}

	public BasicAccessDto setAssignGlobalAccounts(boolean assignGlobalAccounts) {
		this.assignGlobalAccounts = assignGlobalAccounts;
		return this;
	}

	public boolean getAssignGlobalAccounts() {
		return assignGlobalAccounts;
	}

	public BasicAccessDto setManageGlobalSmartGroups(boolean manageGlobalSmartGroups) {
		this.manageGlobalSmartGroups = manageGlobalSmartGroups;
		return this;
	}

	public boolean getManageGlobalSmartGroups() {
		return manageGlobalSmartGroups;
	}

	public BasicAccessDto setAccessEpLogs(boolean accessEpLogs) {
		this.accessEpLogs = accessEpLogs;
		return this;
	}

	public boolean getAccessEpLogs() {
		return accessEpLogs;
	}

	public BasicAccessDto setApplyService(boolean applyService) {
		this.applyService = applyService;
		return this;
	}

	public boolean getApplyService() {
		return applyService;
	}

	public BasicAccessDto setStartAndStopService(boolean startAndStopService) {
		this.startAndStopService = startAndStopService;
		return this;
	}

	public boolean getStartAndStopService() {
		return startAndStopService;
	}

	/**
	 * Writes all 17 flags, so a flag added to the class must be added here too, or setAll(true)
	 * would leave it false. It returns void, so it cannot sit inside a chain: call
	 * dto.setAll(true) and then dto.setManageUsers(false) to grant everything except user
	 * management.
	 */
	public void setAll(boolean value) {
		this.viewActivities = value;
		this.viewLogsAndAlerts = value;
		this.manageSettings = value;
		this.manageUsers = value;
		this.manageLibrary = value;
		this.manageDiscoverySource = value;
		this.editRules = value;
		this.editAllRules = value;
		this.manageTags = value;
		this.assignTags = value;
		this.manageGlobalAccounts = value;
		this.assignGlobalAccounts = value;
		this.manageGlobalSmartGroups = value;
		this.accessEpLogs = value;
		this.applyService = value;
		this.startAndStopService = value;
		this.runTasks = value;
	}

	/**
	 * Unlike the other flags, runTasks is read through an is-style getter; bean-based readers
	 * still expose it as the property runTasks.
	 */
	public boolean isRunTasks() {
		return runTasks;
	}

	/**
	 * Like the other setters it returns this, so it can end or continue a chain.
	 */
	public BasicAccessDto setRunTasks(boolean runTasks) {
		this.runTasks = runTasks;
		return this;
	}

}

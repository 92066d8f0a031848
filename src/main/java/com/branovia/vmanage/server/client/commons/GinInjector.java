/*
 * Declares the client's dependency-injection entry point. GIN generates an implementation from the
 * bindings in MainGinModule, and each getter returns whatever instance those bindings provide, so
 * whether two calls share one object depends on the scopes set in the module. INSTANCE is the one
 * generated injector that static code reads, including EntryPoint and InputUtils. During start-up,
 * EntryPoint takes the event bus, the main layout and its controller, the service, the place
 * controller and the UI strategy controller from it.
 */
package com.branovia.vmanage.server.client.commons;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.inject.client.GinModules;
import com.google.gwt.inject.client.Ginjector;
import com.google.gwt.place.shared.PlaceController;
import com.branovia.vmanage.server.client.controllers.LogoutController;
import com.branovia.vmanage.server.client.controllers.MainLayoutController;
import com.branovia.vmanage.server.client.controllers.PrettyTooltipComponent;
import com.branovia.vmanage.server.client.controllers.PropertyFilesController;
import com.branovia.vmanage.server.client.controllers.UIStrategyController;
import com.branovia.vmanage.server.client.events.DefaultRemoteEventListener;
import com.branovia.vmanage.server.client.modules.activities.ActivitiesController;
import com.branovia.vmanage.server.client.modules.activities.JobsManagementController;
import com.branovia.vmanage.server.client.modules.dashboard.DashboardLayout;
import com.branovia.vmanage.server.client.modules.library.LibraryLayoutController;
import com.branovia.vmanage.server.client.modules.library.backends.BackendsController;
import com.branovia.vmanage.server.client.modules.library.healthtests.HealthTestsController;
import com.branovia.vmanage.server.client.modules.library.healthtests.PackageHealthTestsController;
import com.branovia.vmanage.server.client.modules.library.managementpackages.ManagementPackagesController;
import com.branovia.vmanage.server.client.modules.library.packagemanagement.PackageManagementController;
import com.branovia.vmanage.server.client.modules.library.packagemanagement.messages.PackageManagementMessages;
import com.branovia.vmanage.server.client.modules.logs.LogsController;
import com.branovia.vmanage.server.client.modules.logs.alerts.LogAlertsController;
import com.branovia.vmanage.server.client.modules.policy.accounts.PolicyAccountController;
import com.branovia.vmanage.server.client.modules.policy.branovia.PolicyBranoviaController;
import com.branovia.vmanage.server.client.modules.policy.branovia.PolicyBranoviaEditController;
import com.branovia.vmanage.server.client.modules.policy.main.PolicyLayoutController;
import com.branovia.vmanage.server.client.modules.policy.messages.PolicyMessages;
import com.branovia.vmanage.server.client.modules.servers.VmsTableController;
import com.branovia.vmanage.server.client.modules.servers.account.VmAccountController;
import com.branovia.vmanage.server.client.modules.servers.actions.commands.AddStandaloneServerCommand;
import com.branovia.vmanage.server.client.modules.servers.messages.ServersMessages;
import com.branovia.vmanage.server.client.modules.servers.recentactivity.AgentTaskTableController;
import com.branovia.vmanage.server.client.modules.servers.reports.inventory.create.InventoryReportController;
import com.branovia.vmanage.server.client.modules.servers.settings.ServerSettingsController;
import com.branovia.vmanage.server.client.modules.servers.settings.files.ServerFilesController;
import com.branovia.vmanage.server.client.modules.servers.settings.logs.ServerLogsController;
import com.branovia.vmanage.server.client.modules.servers.smartgroups.SmartGroupsController;
import com.branovia.vmanage.server.client.modules.servers.tags.TagsController;
import com.branovia.vmanage.server.client.modules.settings.SettingsLayout;
import com.branovia.vmanage.server.client.modules.settings.SettingsLayoutController;
import com.branovia.vmanage.server.client.modules.settings.access.SettingsServerAccessController;
import com.branovia.vmanage.server.client.modules.settings.accounts.CredentialsController;
import com.branovia.vmanage.server.client.modules.settings.advancedsettings.SettingsOtherController;
import com.branovia.vmanage.server.client.modules.settings.discoverysources.DiscoverySourcesController;
import com.branovia.vmanage.server.client.modules.settings.discoverysources.messages.DiscoverySourcesMessages;
import com.branovia.vmanage.server.client.modules.settings.emailalerts.SettingsEmailLogController;
import com.branovia.vmanage.server.client.modules.settings.emails.SettingsEmailController;
import com.branovia.vmanage.server.client.modules.settings.snmp.SettingsSNMPController;
import com.branovia.vmanage.server.client.modules.settings.syslog.SettingsSyslogController;
import com.branovia.vmanage.server.client.modules.settings.throttling.SettingsThrottlingController;
import com.branovia.vmanage.server.client.modules.users.directories.UserDirectoryController;
import com.branovia.vmanage.server.client.modules.users.messages.RolesMessages;
import com.branovia.vmanage.server.client.modules.users.messages.UsersMessages;
import com.branovia.vmanage.server.client.modules.users.permissions.UserPermissionsController;
import com.branovia.vmanage.server.client.modules.users.permissions.usermanagement.UserManagementController;
import com.branovia.vmanage.server.client.repository.SystemSettingsRepository;
import com.branovia.vmanage.server.client.service.GwtServiceAsync;
import com.branovia.vmanage.server.client.widgets.MainLayout;

@GinModules(MainGinModule.class)
public interface GinInjector extends Ginjector 
{
	
	/**
	 * Built on first access to INSTANCE; static initializers that read it, such as the messages
	 * field of InputUtils, trigger that build.
	 */
	GinInjector INSTANCE = GWT.create(GinInjector.class);

	/**
	 * Registered with the history handler in EntryPoint.configure to drive navigation.
	 */
	PlaceController getPlaceController();
	
	/**
	 * Passed to both the ActivityManager and the history handler in EntryPoint, which exchange
	 * place changes over it.
	 */
	EventBus getEventBus(); 
	
	/**
	 * Provides the layout whose display hosts activities and which is added to the root panel.
	 */
	MainLayout getMainLayout();
	
	/**
	 * EntryPoint stores the current user on this controller before configure runs, and configure
	 * passes it to the activity mapper.
	 */
	MainLayoutController getMainLayoutContorller();
	
	UserPermissionsController getUserController();
	
	UserDirectoryController getUserDirectoryController();

	VmsTableController getVmsTableController();

	AgentTaskTableController getAgentTaskTableController();

	SettingsOtherController getSettingsOtherController();

	/**
	 * Added to the remote event service for the default domain in EntryPoint.registerListeners.
	 */
	DefaultRemoteEventListener getRemoteEventListener();

	/**
	 * Read once into a static field of InputUtils, which takes the MB and percent suffixes from
	 * it.
	 */
	ManagerMessages getMessages();
	
	ServersMessages getServersMessages();
	
	LogsController getLogsController();

	CredentialsController getCredentialsController();

	ManagementPackagesController getManagementPackagesController();

	LibraryLayoutController getLibraryLayoutController();

	PolicyBranoviaController getPolicyBranoviaController();

	PolicyAccountController getPolicyAccountController();

	PolicyLayoutController getPolicyLayoutController();

	JobsManagementController getJobsManagementController();

	ActivitiesController getActivitiesController();

	PolicyBranoviaEditController getPolicyBranoviaEditController();

	PropertyFilesController getPropertyFilesController();

	ServerLogsController getServerLogsController();

	/**
	 * Asked to update the interface as the last start-up step.
	 */
	UIStrategyController getUIStrategyController();

	TagsController getTagsController();

	/**
	 * Asynchronous RPC service; EntryPoint calls getCurrentUser on it before any layout is built.
	 */
	GwtServiceAsync getService();

	ServerFilesController getServerFilesController();

	ServerSettingsController getServerSettingsController();

	DiscoverySourcesController getDiscoverySourcesController();

	LogAlertsController getLogAlertsController();

	SmartGroupsController getSmartGroupsController();

	VmAccountController getVmAccountController();

	SettingsLayoutController getSettingsLayoutController();

	ManagerMessagesWithLookup getMessagesWithLookup();

	SettingsSNMPController getSettingsSNMPController();

	SettingsSyslogController getSettingsSysylogController();

	SettingsEmailLogController getSettingsEMailLogController();

	SettingsEmailController getSettingsEmailController();

	SettingsServerAccessController getSettingsServerAccessController();

	PrettyTooltipComponent getPrettyTooltipComponent();

	SystemSettingsRepository getSystemSettingsRepository();

	AddStandaloneServerCommand getAddStandaloneServerCommand();

	SettingsThrottlingController getSettingsThrottlingController();

	PackageManagementController getPackageManagementController();

	PackageHealthTestsController getPackageHealthTestsController();

	HealthTestsController getHealthTestsController();

	BackendsController getBackendsController();

	InventoryReportController getInventoryReportController();

	PolicyMessages getPolicyMessages();

	UsersMessages getUserMessages();

	PackageManagementMessages getPackageManagementMessages();

	UserManagementController getUserManagementController();

	ManagementToolCellUtils getManagementToolCellUtils();

	DashboardLayout getDashboardLayout();

	DiscoverySourcesMessages getDiscoverySourcesMessages();

	RolesMessages getRolesMessages();

	SettingsLayout getSettingsLayout();

	LogoutController getLogoutController();
	
}

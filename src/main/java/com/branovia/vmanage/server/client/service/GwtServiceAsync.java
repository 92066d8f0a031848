/*
 * Callback form of GwtService, and the interface the client actually calls. Its methods mirror
 * GwtService, taking the same leading arguments plus an AsyncCallback typed to the synchronous
 * return type, with Void standing for void. Each call returns at once, and the server's answer or
 * any declared exception arrives later through onSuccess or onFailure. SystemSettingsRepository is
 * one user, passing its callback to getSettingProperties. GWT pairs the two interfaces by method
 * name and signature, so adding or changing a method needs the same edit in both.
 */
package com.branovia.vmanage.server.client.service;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.branovia.model.shared.ClientTable;
import com.branovia.model.shared.ConnectionStatus;
import com.branovia.model.shared.FilesStatus;
import com.branovia.model.shared.MachineId;
import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.model.shared.SystemSettings;
import com.branovia.model.shared.UIStrategyType;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.vmanage.server.client.model.CActivityCommand;
import com.branovia.vmanage.server.client.model.CAdminMessage;
import com.branovia.vmanage.server.client.model.CAgentService;
import com.branovia.vmanage.server.client.model.CAgentTaskActivities;
import com.branovia.vmanage.server.client.model.CAgentTaskElement;
import com.branovia.vmanage.server.client.model.CCredentials;
import com.branovia.vmanage.server.client.model.CFiles;
import com.branovia.vmanage.server.client.model.CHealthTestScript;
import com.branovia.vmanage.server.client.model.CBranoviaInfo;
import com.branovia.vmanage.server.client.model.CLibrary;
import com.branovia.vmanage.server.client.model.CLogEntry;
import com.branovia.vmanage.server.client.model.CLogPortion;
import com.branovia.vmanage.server.client.model.CPackageHealthTestScript;
import com.branovia.vmanage.server.client.model.CPropertyFile;
import com.branovia.vmanage.server.client.model.CSmartGroup;
import com.branovia.vmanage.server.client.model.CStandaloneServer;
import com.branovia.vmanage.server.client.model.CTableConfiguration;
import com.branovia.vmanage.server.client.model.CTag;
import com.branovia.vmanage.server.client.model.CToolPermission;
import com.branovia.vmanage.server.client.model.CUser;
import com.branovia.vmanage.server.client.model.CVAgent;
import com.branovia.vmanage.server.client.model.CVm;
import com.branovia.vmanage.server.client.model.JSONQueryFilter;
import com.branovia.vmanage.server.client.model.PageQuery;
import com.branovia.vmanage.server.client.model.PageResult;
import com.branovia.vmanage.server.client.model.ServerPageResult;
import com.branovia.vmanage.server.client.model.ServersideWrapperException;
import com.branovia.vmanage.server.shared.Tool;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface GwtServiceAsync {

	/**
	 * The callback type parameter must match the synchronous return type exactly, here Collection,
	 * not List.
	 */
	void getToolsPermission(AsyncCallback<Collection<CToolPermission>> callback);
	
	void getAgents(AsyncCallback<List<CVAgent>> callback);

	void getNonBranoviaAgents(AsyncCallback<List<CVAgent>> callback);
	
	void getVmsData(PageQuery<CVm> pq, AsyncCallback<ServerPageResult<CVm>> callback);

	void getCurrentAdminMessage(AsyncCallback<CAdminMessage> callback);

	void getCurrentUser(AsyncCallback<CUser> callback);
	
	/**
	 * Methods whose synchronous twin is void take AsyncCallback<Void>, whose onSuccess receives
	 * null.
	 */
	void saveSettingProperties(SystemSettings systemSettingsView, AsyncCallback<Void> callback);
	
	void getSettingProperties(AsyncCallback<SystemSettings> callback);
	
	void supplyCredentialsForAssignAccountCommand(JSONQueryFilter filter, Long credentialsId, AsyncCallback<Void> callback);

	void supplyCredentialsForActionCommand(JSONQueryFilter filter, Long credentialsId, AsyncCallback<Void> callback);

	void clearCredentials(JSONQueryFilter filter, AsyncCallback<Void> callback);
	
	void createActivity(String name, CActivityCommand[] commands,
			AsyncCallback<Void> callback);
	
	void getAgentTaskItems(AsyncCallback<List<CAgentTaskElement>> callback);
	
	void getUIStrategyType(AsyncCallback<UIStrategyType> callback);
	
	void saveScript(String name, String content, CLibrary cLibrary, String description, AsyncCallback<Void> callback);

	void getAllLibraries(AsyncCallback<List<CLibrary>> callback);
 
	void createCredentials(CCredentials credentials,
			AsyncCallback<Void> callback);
	
	/**
	 * The parameter is named credentialsDetails here and credentials in GwtService. Only types and
	 * order matter for the pairing, not names.
	 */
	void updateCredentials(CCredentials credentialsDetails, AsyncCallback<Void> callback);

	void removeCredentials(Long credentialsId, AsyncCallback<Void> callback);

	void getAllCredentials(AsyncCallback<List<CCredentials>> callback);
	
	/**
	 * These methods are declared in a different order than in GwtService. The pairing goes by
	 * method name and signature, so declaration order does not matter.
	 */
	void getAllPublicLinuxCredentialsNames(
			AsyncCallback<List<String>> callback);
	
	void getAllPublicSolarisCredentialsNames(
			AsyncCallback<List<String>> callback);
	
	void getAllPublicAixCredentialsNames(
			AsyncCallback<List<String>> callback);
	
	void getAllPublicMacCredentialsNames(
			AsyncCallback<List<String>> callback);
	
	void getAllPublicWindowsCredentialsNames(
			AsyncCallback<List<String>> callback);
	
	void getAllPublicAwsWindowsAdminCredentialsNames(
			AsyncCallback<List<String>> callback);
	
	void terminateRunningByUserActivities(AsyncCallback<Void> callback);
	
	/**
	 * Only the all-activities variant declares PermissionException on the server side, and it
	 * reaches this callback's onFailure.
	 */
	void terminateAllActivities(AsyncCallback<Void> callback);
	
	void getAgentPackages(AsyncCallback<List<CAgentService>> callback);
	
	void getAllBranoviaPackages(AsyncCallback<List<CAgentService>> callback);

	/**
	 * Takes the RefreshEventDetails of a refresh event and delivers a List of CAgentService
	 * through the callback.
	 */
	void getAgentPackagesForRefreshEventDetails(RefreshEventDetails details, AsyncCallback<List<CAgentService>> callback);
	
	void removeAgentPackages(CAgentService[] ids,
			AsyncCallback<Void> callback);
	
	void submitError(String errorTitle, String errorMessage, String errorDetails,
			AsyncCallback<Void> callback);

	<T> void getTableConfig(ClientTable clientTable,
			AsyncCallback<CTableConfiguration<T>> callback);
	
	<T> void updateTableConfig(CTableConfiguration<T> cTableConfiguration,
			AsyncCallback<Void> callback);

	/**
	 * Sends a List of packages. NameBusyException or IllegalArgumentException from the server
	 * arrives in onFailure.
	 */
	void saveAgentPackage(List<CAgentService> packages,
			AsyncCallback<Void> callback);
	
	void getPropertyFiles(Long agentPackageId, String path,
			AsyncCallback<List<CPropertyFile>> callback);
	
	void removePropertyFile(Long id, AsyncCallback<Void> callback);

	void getAppVersion(AsyncCallback<String> callback);
	
	void getLogEntries(MachineId machineId,
			AsyncCallback<List<CLogEntry>> callback);
	
	void getBranoviaTags(AsyncCallback<List<CTag>> callback);
	
	void saveTag(CTag cTag, AsyncCallback<Void> callback);
	
	void updateTag(CTag cTag, AsyncCallback<Void> callback);
	
	/**
	 * The String result of removeTag arrives in onSuccess, while a GwtServerException raised by
	 * the server arrives in onFailure.
	 */
	void removeTag(CTag cTag, boolean ignoreUsageErrors,
			AsyncCallback<String> callback);

	/**
	 * Calling queryFiles only starts the request; the CFiles come from a separate getFiles call
	 * with the same three ids.
	 */
	void queryFiles(Long machineId, Tool tool, Long systemId, AsyncCallback<Void> callback);
	
	void getFiles(Long machineId, Tool tool, Long systemId, AsyncCallback<CFiles> callback);

	void queryFile(Long machineId, Tool tool, Long systemId, String[] files, boolean add, AsyncCallback<Void> callback);
	
	void queryConnectorDataPackage(Long agentId, AsyncCallback<Void> callback) throws ServersideWrapperException;

	/**
	 * The primitive long position is sent as given, and CantReadLogException reaches the
	 * callback's onFailure.
	 */
	void getManagerLog(long position, AsyncCallback<CLogPortion> callback);

	void getFilesStatus(Long machineId, AsyncCallback<Map<Tool, FilesStatus>> callback);
	
	void prepareLogPackage(AsyncCallback<String> callback);
	
	void createSmartGroup(CSmartGroup sg, AsyncCallback<Void> callback);

	/**
	 * Takes a primitive long id, as in GwtService. Deletion failures such as CantDeleteException
	 * come back through onFailure.
	 */
	void deleteSmartGroup(long id, AsyncCallback<Void> callback);
	
	void getAllSmartGroups(AsyncCallback<List<CSmartGroup>> callback);
	
	void getAllSmartGroupsNamesForAccountRules(AsyncCallback<List<String>> callback);
	
	void renameSmartGroup(long id, String newName, AsyncCallback<Void> callback);
	
	/**
	 * As above, BranoviaException from the server is delivered through onFailure, not thrown here.
	 */
	void refreshServers(JSONQueryFilter queryFilter, AsyncCallback<Void> callback) throws BranoviaException;
	
	/**
	 * Test results for SNMP, syslog and email come back as a ConnectionStatus in onSuccess. A
	 * BadSNMPPropertiesException for the trap arrives in onFailure.
	 */
	void sendTestSnmpTrap(SystemSettings systemSettings, AsyncCallback<ConnectionStatus> callback);

	void removeServers(JSONQueryFilter queryFilter, AsyncCallback<Void> callback) throws BranoviaException;

	void testSyslog(String host, Integer port, AsyncCallback<ConnectionStatus> callback);
	
	void testEmail(String host, AsyncCallback<ConnectionStatus> callback);
	
	void getPackageHealthTestScripts(CAgentService cAgentService,
			AsyncCallback<List<CPackageHealthTestScript>> callback);
	
	void getHealthTestScripts(AsyncCallback<List<CHealthTestScript>> callback);
	
	void removeHealthTestScript(CHealthTestScript script,
			AsyncCallback<Void> callback);
	
	void saveHealthTestScript(CHealthTestScript script,
			AsyncCallback<Void> callback);
	
	/**
	 * The Boolean callbacks below receive boxed values, which are null if the server returns null.
	 */
	void havePackageHealthTestScripts(CVAgent cVAgent,
			AsyncCallback<Boolean> callback);
	
	void addStandaloneServer(CStandaloneServer cStandaloneServer,
			AsyncCallback<Void> callback);
	
	/**
	 * The timeout is delivered as a boxed Integer, and getUserIdleTimeout works the same way.
	 */
	void getUserSessionTimeout(AsyncCallback<Integer> callback);
	
	void isSessionAlive(AsyncCallback<Boolean> callback);
	
	void isLicenseTrialExpired(AsyncCallback<Boolean> callback);
	
	void isPackageAttachedToRule(Long id, AsyncCallback<Boolean> callback);
	
	void getUserIdleTimeout(AsyncCallback<Integer> callback);

	void getProductType(AsyncCallback<String> callback);
	
	void isLegacyJetAgentEnabled(AsyncCallback<Boolean> callback);

	void getShowLibraryTab(AsyncCallback<Boolean> callback);
	

	/**
	 * Paged reads: the callback gets a PageResult for the PageQuery passed in, while getVmsData
	 * above uses ServerPageResult instead.
	 */
	void getLogEntriesPage(PageQuery<CLogEntry> pq,
			AsyncCallback<PageResult<CLogEntry>> callback);

	void getAgentTasksByQuery(PageQuery<CAgentTaskActivities> pq,
			AsyncCallback<PageResult<CAgentTaskActivities>> callback);

	void getAgentTaskItemsByQuery(PageQuery<CAgentTaskElement> pq,
			AsyncCallback<PageResult<CAgentTaskElement>> callback);

	/**
	 * Package ids are sent as a List of Long, and the callback only signals completion.
	 */
	void copyAgentServices(List<Long> packageIds, AsyncCallback<Void> callback);

	void removeConnector(JSONQueryFilter queryFilter,
			AsyncCallback<Void> callback);


	/**
	 * Both connector calls take a primitive long package id, so no null can be passed for it.
	 */
	void isPackageContradictsDeployedPackagesUrl(JSONQueryFilter queryFilter,
			long connectorPackageId, AsyncCallback<Boolean> callback);

	void addOrUpdateConnector(JSONQueryFilter queryFilter,
			long connectorPackageId, AsyncCallback<Void> callback);

	void getBranoviaPackages(JSONQueryFilter queryFilter,
			AsyncCallback<CBranoviaInfo> callback);

	/**
	 * tagsAdded and tagsRemoved are separate arrays of tag ids sent in one call.
	 */
	void updateVmsTags(JSONQueryFilter queryFilter, Long[] tagsAdded,
			Long[] tagsRemoved, AsyncCallback<Void> callback);

	/**
	 * Delivers a single FilesStatus for the machine's logs, unlike the per-Tool map that
	 * getFilesStatus delivers.
	 */
	void getLogFilesStatus(Long machineId, AsyncCallback<FilesStatus> callback);

}

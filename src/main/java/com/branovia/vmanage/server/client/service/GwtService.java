/*
 * Declares the synchronous GWT RPC contract between the browser client and the server, covering
 * agents, VMs, credentials, packages, tags, logs, smart groups, settings and session checks. The
 * client does not call it directly; it calls the callback form in GwtServiceAsync, which must list
 * the same methods with matching parameters. Every method declares ServersideWrapperException, and
 * declared checked exceptions reach the client as onFailure arguments. All argument and return
 * types must be GWT-serializable.
 */
package com.branovia.vmanage.server.client.service;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.branovia.model.shared.ClientTable;
import com.branovia.model.shared.ConnectionStatus;
import com.branovia.model.shared.FilesStatus;
import com.branovia.model.shared.MachineId;
import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.model.shared.SystemSettings;
import com.branovia.model.shared.UIStrategyType;
import com.branovia.model.shared.exceptions.ElementNotFoundException;
import com.branovia.model.shared.exceptions.GwtServerException;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.vmanage.server.client.model.BadSNMPPropertiesException;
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
import com.branovia.vmanage.server.client.model.CantDeleteException;
import com.branovia.vmanage.server.client.model.CantReadLogException;
import com.branovia.vmanage.server.client.model.DeleteElementException;
import com.branovia.vmanage.server.client.model.JSONQueryFilter;
import com.branovia.vmanage.server.client.model.NameBusyException;
import com.branovia.vmanage.server.client.model.NeedCoreServerUrlException;
import com.branovia.vmanage.server.client.model.PageQuery;
import com.branovia.vmanage.server.client.model.PageResult;
import com.branovia.vmanage.server.client.model.SendMailException;
import com.branovia.vmanage.server.client.model.ServerPageResult;
import com.branovia.vmanage.server.client.model.ServersideWrapperException;
import com.branovia.vmanage.server.client.model.TooLongStringException;
import com.branovia.vmanage.server.shared.Tool;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The path is resolved against the GWT module base URL, so the server must map its RPC servlet at
 * services/gwtrpc/gwtService under that base for the generated proxy to reach it.
 */
@RemoteServiceRelativePath("services/gwtrpc/gwtService")
public interface GwtService extends RemoteService {

	/**
	 * Returns a Collection rather than a List, so the type gives callers no ordering or index
	 * access.
	 */
	Collection<CToolPermission> getToolsPermission() throws ServersideWrapperException;
	
	List<CVAgent> getAgents() throws ServersideWrapperException;
	
	List<CVAgent> getNonBranoviaAgents() throws ServersideWrapperException;
	
	/**
	 * Paged read: the PageQuery describes the CVm rows wanted, and the answer comes back as a
	 * ServerPageResult, not the plain PageResult that the log and task queries further down use.
	 */
	ServerPageResult<CVm> getVmsData(PageQuery<CVm> pq) throws ServersideWrapperException;

	CAdminMessage getCurrentAdminMessage() throws ServersideWrapperException;

	CUser getCurrentUser() throws ServersideWrapperException;
	
	/**
	 * Settings are written and read as one whole SystemSettings object. Saving is the only
	 * settings call that also declares GwtServerException.
	 */
	void saveSettingProperties(SystemSettings systemSettingsView) throws ServersideWrapperException, GwtServerException;
	
	SystemSettings getSettingProperties() throws ServersideWrapperException;
	
	/**
	 * The three credentials commands below choose their targets with a JSONQueryFilter. The two
	 * supply calls add a boxed Long credentials id, which clearCredentials does not take.
	 */
	void supplyCredentialsForAssignAccountCommand(
			JSONQueryFilter filter, Long credentialsId) throws IllegalArgumentException, ServersideWrapperException;

	void supplyCredentialsForActionCommand(
			JSONQueryFilter filter, Long credentialsId) throws IllegalArgumentException, ServersideWrapperException;

	void clearCredentials(JSONQueryFilter filter) throws IllegalArgumentException, ServersideWrapperException;
	
	/**
	 * Declares five exceptions, the most of any call here, so onFailure handlers for activity
	 * creation must expect NeedCoreServerUrlException and PermissionException as well as the usual
	 * wrapper.
	 */
	void createActivity(String name, CActivityCommand[] commands) throws IllegalArgumentException, BranoviaException,
			PermissionException, ServersideWrapperException, NeedCoreServerUrlException;
	
	List<CAgentTaskElement> getAgentTaskItems() throws ServersideWrapperException;
	
	UIStrategyType getUIStrategyType() throws ServersideWrapperException;
	
	void saveScript(String name, String content, CLibrary cLibrary, String description) throws ServersideWrapperException;

	List<CLibrary> getAllLibraries() throws ServersideWrapperException;
	
	/**
	 * Creation and update take the same CCredentials type and declare the same four exceptions.
	 * Removal works from the id alone.
	 */
	void createCredentials(CCredentials credentials) throws IllegalArgumentException, PermissionException,
			ServersideWrapperException, BranoviaException;
	
	void updateCredentials(CCredentials credentials) throws IllegalArgumentException, PermissionException,
			ServersideWrapperException, BranoviaException;

	void removeCredentials(Long credentialsId) throws ServersideWrapperException;

	List<CCredentials> getAllCredentials() throws ServersideWrapperException;
	
	/**
	 * Each per-platform lookup below returns bare names as Strings, not the CCredentials objects
	 * that getAllCredentials returns.
	 */
	List<String> getAllPublicLinuxCredentialsNames() throws ServersideWrapperException;
	
	List<String> getAllPublicSolarisCredentialsNames() throws ServersideWrapperException;
	
	List<String> getAllPublicWindowsCredentialsNames() throws ServersideWrapperException;
	
	List<String> getAllPublicAixCredentialsNames() throws ServersideWrapperException;
	
	List<String> getAllPublicMacCredentialsNames() throws ServersideWrapperException;
	
	List<String> getAllPublicAwsWindowsAdminCredentialsNames() throws ServersideWrapperException;
	
	void terminateRunningByUserActivities() throws ServersideWrapperException;
	
	void terminateAllActivities() throws ServersideWrapperException, PermissionException;
	
	
	List<CAgentService> getAgentPackages() throws ServersideWrapperException;

	/**
	 * Takes the CAgentService objects themselves as an array, whereas saveAgentPackage takes a
	 * List of the same type.
	 */
	void removeAgentPackages(CAgentService[] ids) throws ElementNotFoundException, DeleteElementException,
			ServersideWrapperException;
	
	void submitError(String errorTitle, String errorMessage, String errorDetails) throws SendMailException,
			ServersideWrapperException;

	<T> CTableConfiguration<T> getTableConfig(ClientTable clientTable) throws ServersideWrapperException;
	
	<T> void updateTableConfig(CTableConfiguration<T> cTableConfiguration)
			throws ServersideWrapperException;
	
	void saveAgentPackage(List<CAgentService> packages) throws IllegalArgumentException, NameBusyException,
			ServersideWrapperException;
	
	List<CPropertyFile> getPropertyFiles(Long agentPackageId, String path)
			throws ServersideWrapperException;
	
	void removePropertyFile(Long id) throws ServersideWrapperException;
	
	String getAppVersion() throws ServersideWrapperException;
	
	List<CLogEntry> getLogEntries(MachineId machineId) throws ServersideWrapperException;
	
	List<CTag> getBranoviaTags() throws ServersideWrapperException;
	
	/**
	 * Only saveTag declares NameBusyException and TooLongStringException; updateTag declares just
	 * the wrapper.
	 */
	void saveTag(CTag cTag) throws NameBusyException, TooLongStringException,
			ServersideWrapperException;
	
	void updateTag(CTag cTag) throws ServersideWrapperException;
	
	/**
	 * Unlike the other tag calls, this one returns a String and also declares GwtServerException.
	 * ignoreUsageErrors is a primitive flag, so it is always true or false.
	 */
	String removeTag(CTag cTag, boolean ignoreUsageErrors) throws ServersideWrapperException, GwtServerException;

	/**
	 * queryFiles, getFiles and queryFile share the machine id, Tool and system id triple. Only
	 * getFiles returns data; the other two return nothing.
	 */
	void queryFiles(Long machineId, Tool tool, Long systemId) throws ServersideWrapperException;
	
	CFiles getFiles(Long machineId, Tool tool, Long systemId) throws ServersideWrapperException;

	void queryFile(Long machineId, Tool tool, Long systemId, String[] files, boolean add)
			throws ServersideWrapperException;
	
	void queryConnectorDataPackage(Long agentId) throws ServersideWrapperException;

	/**
	 * position is a primitive long, so null cannot be sent. Each call returns one CLogPortion, and
	 * CantReadLogException is its log-specific failure.
	 */
	CLogPortion getManagerLog(long position) throws ServersideWrapperException, CantReadLogException;
	
	/**
	 * Returns one FilesStatus per Tool for the machine, whereas getLogFilesStatus returns a single
	 * FilesStatus.
	 */
	Map<Tool, FilesStatus> getFilesStatus(Long machineId) throws ServersideWrapperException;
	
	String prepareLogPackage() throws ServersideWrapperException;
	
	/**
	 * Smart groups are addressed by primitive long ids, unlike the boxed Long ids used elsewhere,
	 * so these calls cannot carry a null id.
	 */
	void createSmartGroup(CSmartGroup sg) throws ServersideWrapperException, NameBusyException;

	void deleteSmartGroup(long id) throws ElementNotFoundException, PermissionException, CantDeleteException, ServersideWrapperException;
	
	List<CSmartGroup> getAllSmartGroups() throws ServersideWrapperException;
	
	List<String> getAllSmartGroupsNamesForAccountRules() throws ServersideWrapperException;
	
	/**
	 * Renaming can fail on a missing group, on permission, or with NameBusyException, the same
	 * name check that createSmartGroup declares.
	 */
	void renameSmartGroup(long id, String newName) throws ElementNotFoundException, PermissionException, ServersideWrapperException, NameBusyException;
	
	/**
	 * refreshServers and removeServers take the same filter argument and declare the same three
	 * exceptions.
	 */
	void refreshServers(JSONQueryFilter queryFilter) throws PermissionException, ServersideWrapperException, BranoviaException;
	
	/**
	 * Takes a whole SystemSettings object as its argument and reports through a ConnectionStatus,
	 * like testSyslog and testEmail. BadSNMPPropertiesException is its own declared failure.
	 */
	ConnectionStatus sendTestSnmpTrap(SystemSettings systemSettings) throws BranoviaException,
			ServersideWrapperException, BadSNMPPropertiesException;
	
	void removeServers(JSONQueryFilter queryFilter) throws PermissionException, ServersideWrapperException, BranoviaException;
	
	ConnectionStatus testSyslog(String host, Integer port)
			throws ServersideWrapperException;
	
	ConnectionStatus testEmail(String host) throws ServersideWrapperException;

	List<CPackageHealthTestScript> getPackageHealthTestScripts(CAgentService cAgentService) throws ServersideWrapperException;

	List<CHealthTestScript> getHealthTestScripts() throws ServersideWrapperException;

	void removeHealthTestScript(CHealthTestScript script) throws ServersideWrapperException;
	
	void saveHealthTestScript(CHealthTestScript script) throws ServersideWrapperException;

	boolean havePackageHealthTestScripts(CVAgent cVAgent) throws ServersideWrapperException;
	
	void addStandaloneServer(CStandaloneServer cStandaloneServer)
			throws ServersideWrapperException;
	
	Integer getUserSessionTimeout() throws ServersideWrapperException;
	
	/**
	 * The Boolean results here are boxed, so the declared type admits null, and callers that unbox
	 * them should allow for it.
	 */
	Boolean isSessionAlive() throws ServersideWrapperException;

	Boolean isLicenseTrialExpired() throws ServersideWrapperException;
	
	Boolean isPackageAttachedToRule(Long id) throws ServersideWrapperException;
	
	/**
	 * Takes the same RefreshEventDetails type that refresh events carry to the client
	 * repositories, and answers with a List of CAgentService.
	 */
	List<CAgentService> getAgentPackagesForRefreshEventDetails(RefreshEventDetails details) throws ServersideWrapperException;
	
	Integer getUserIdleTimeout() throws ServersideWrapperException;

	String getProductType() throws ServersideWrapperException;
	
	Boolean isLegacyJetAgentEnabled() throws ServersideWrapperException;
	
	Boolean getShowLibraryTab() throws ServersideWrapperException;

	/**
	 * The log and task page queries below return the plain PageResult, and the two task queries
	 * also declare GwtServerException.
	 */
	PageResult<CLogEntry> getLogEntriesPage(PageQuery<CLogEntry> pq) throws ServersideWrapperException;

	PageResult<CAgentTaskActivities> getAgentTasksByQuery(PageQuery<CAgentTaskActivities> pq)
			throws ServersideWrapperException, GwtServerException;

	PageResult<CAgentTaskElement> getAgentTaskItemsByQuery(PageQuery<CAgentTaskElement> pq)
			throws ServersideWrapperException, GwtServerException;

	void copyAgentServices(List<Long> packageIds) throws ServersideWrapperException;

	void removeConnector(JSONQueryFilter queryFilter) throws IllegalArgumentException, PermissionException,
			ServersideWrapperException;

	/**
	 * Both connector calls pair a JSONQueryFilter with a primitive long package id, so the id
	 * cannot be null. The check returns a boxed Boolean.
	 */
	Boolean isPackageContradictsDeployedPackagesUrl(JSONQueryFilter queryFilter, long connectorPackageId) throws ServersideWrapperException;

	void addOrUpdateConnector(JSONQueryFilter queryFilter, long connectorPackageId) throws IllegalArgumentException, PermissionException,
			ServersideWrapperException;

	CBranoviaInfo getBranoviaPackages(JSONQueryFilter queryFilter) throws PermissionException,
			ServersideWrapperException;

	/**
	 * Takes two arrays of Long tag ids, one for additions and one for removals, alongside the
	 * filter.
	 */
	void updateVmsTags(JSONQueryFilter queryFilter, Long[] tagsAdded, Long[] tagsRemoved) throws ServersideWrapperException;

	FilesStatus getLogFilesStatus(Long machineId) throws ServersideWrapperException;
	
	/**
	 * Returns the same List of CAgentService type as getAgentPackages but takes no arguments.
	 * getBranoviaPackages instead takes a filter and returns CBranoviaInfo.
	 */
	List<CAgentService> getAllBranoviaPackages() throws ServersideWrapperException;
}

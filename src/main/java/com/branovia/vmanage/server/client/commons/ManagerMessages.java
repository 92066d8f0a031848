/*
 * Declares the localized user-interface strings for the management console's client side, one
 * accessor per message key, grouped roughly by screen: server settings, base buttons, settings,
 * servers, popups, logs, library, widgets, controllers, accounts and facets. Through GWT's
 * Messages mechanism, a call such as GWT.create(ManagerMessages.class) yields an implementation
 * that looks up each method name as a key in per-locale properties files and returns the text for
 * the active locale. Methods with parameters fill the pattern's {0}, {1} placeholders from their
 * arguments in declaration order. The interface holds no state, so callers may share one instance
 * and call its methods in any order.
 */
package com.branovia.vmanage.server.client.commons;

import com.google.gwt.i18n.client.Messages;

/**
 * Because this extends Messages rather than Constants, every return value is read as a
 * MessageFormat-style pattern, including those of the no-argument methods. A literal apostrophe in
 * a translation therefore has to be written as two single quotes, and literal braces have to be
 * quoted. No method carries a default-text or key annotation, so the method name is the key and
 * each method needs an entry in the default properties file. Renaming a method breaks its lookup
 * in every locale file.
 */
public interface ManagerMessages extends Messages {

    //Server Settings
    String executionServer();

    String endpointStatus();

    String serversConfigureAgents();

    String consumptionLimits();

    String pmAutomaticallyStartAgentOnFail();

    String pmRestartWMIOnFail();

    String pmAlertOnAgentFail();

    // Base
    String baseCancelButton();

    String inactivateAccountText();

    String baseSaveButton();

    String baseTestButton();

    String baseOkButton();

    String baseCloseButton();

    String baseApplyButton();

    String baseRetryButton();

    String baseSubmitButton();

    String baseUsername();

    String basePassword();

    String baseRetypePassword();

    String basePercent();

    String baseMB();

    String baseMs();

    String baseCreate();

    String baseDelete();

    String baseEnabledStatus();

    String baseDisableDiscoverySource();

    String baseEnableDiscoverySource();

    String baseUpdate();

    String baseRefresh();

    String baseEdit();

    String baseRemove();

    String baseName();

    String baseIP();

    String baseDetails();

    String baseAll();

    String baseSelectAll();

    String baseActions();

    String baseComment();

    String baseMoreResults();

    String baseCalendar();

    String baseWarning();

    String baseError();

    String baseInformation();

    String baseAudit();

    String baseInfo();

    String baseOpen();

    String baseViewDetails();

    String baseNoDetails();

    String baseStatus();

    /**
     * The single argument fills placeholder {0}; with a pattern like "Delete {0}?", passing
     * "web-01" yields "Delete web-01?". The return type is a plain String, so nothing is escaped,
     * and any HTML escaping before display is up to the caller.
     */
    String baseDeleteConfirmation(String name);

    /**
     * yes, no and cancel are keys separate from baseCancelButton, so each carries its own
     * translation, and editing one leaves the others unchanged.
     */
    String yes();

    String no();

    String cancel();

    String settingsEmptyDomainNameWithUsernameError();

    String settingsNotEqualPasswords();

    String settingsPasswordIsMissing();

    String tagsAddNewTag();

    // Settings View
    String settingsEnabled();

    String settingsDisabled();

    String settingsRestorePhysialAgentOn();

    String settingsRestorePhysialAgentOff();

    String settingsAddUser();

    String settingsSystemAccountCredentials();

    String settingsEditConfiguration();

    String settingsPollingInterval();

    String settingsNumberOfConcurrentPushOperations();

    String settingsNumberOfConcurrentOpsPerHost();

    String settingsServerRestartRequired();

    String settingsAutoRemediationExplain();

    String settingsAutoRemediationExample();

    String settingsSessionTimeout();

    String settingsUseTicketIdRefForActivities();

    String settingsCreateExceptionForPlatformMismatch();

    String settingsRestoreStandaloneAgent();

    String settingsUseConfigFilesForServices();

    String settingsFollowLdapReferrals();

    String settingsLicenseType();

    String settingsLicenseTrial();

    String settingsLicenseStandard();

    String settingsLicenseEnterprise();

    String settingsUserInterfaceMode();

    String settingsEditServersPushAccount();

    String settingsSyslogServerParameters();

    String settingsSyslogServerIP();

    String settingsSyslogServerPort();

    String settingsSyslogStatus();

    String settingsSyslogEnabled();

    String settingsMailingParameters();

    String settingsMailingSmtpHost();

    String settingsMailingSmtpPort();

    String settingsMailingSsl();

    String settingsMailingCertificateCheck();

    String settingsMailingDomainName();

    String settingsMailingUsername();

    String settingsMailingPassword();

    String settingsEditMailingConfigButton();

    String settingsEditVCenterCredentials();

    String settingsServerName();

    String settingsGlobalSettings();

    String settingsManageGlobalSettings();

    String settingsBranoviaGlobalSettings();

    String settingsVCenterAccessCredentials();

    String settingsEditVCenterCredentialsButton();

    String settingsServersPushAccount();

    String settingsEditVmDefaultCredentialsButton();

    String settingsEditSyslogConfigurationButton();

    String settingsOtherConfiguration();

    String settingsPollingIntervalInSec();

    String settingsDisconnectedTimeInMin();

    String settingsDisconnectedTimeInMinNotPositive();

    /**
     * The interval arrives as text and fills {0}, so the digits shown are exactly what the caller
     * formatted; passing "60" places "60" in the message, and this lookup adds no locale digit
     * grouping.
     */
    String settingsDisconnectedTimeInMinLessThanInterval(String interval);

    String settingsEsPollNowButton();

    String settingsSessionTimeoutInMin();

    String settingsEditConfigurationButton();

    String settingsStandard();

    String settingsExperimental();

    String settingsInvalidPort();

    String settingsEmptyHostError();

    String settingsEmptyPortError();

    String settingsEmptyDomainNameError();

    String settingsEmptyUsernameError();

    String settingsResetButton();

    String settingsSnmpEnabled();

    String settingsTestSyslog();

    String settingsSyslogSuccessfullySent();

    String settingsSyslogFailedToSend();

    String settingsSnmpConfiguration();

    String settingsSnmpVersion();

    String settingsSnmpCommunityName();

    String settingsSnmpIp();

    String settingsSnmpPort();

    String settingsSnmpV1();

    String settingsSnmpV2();

    String settingsSnmpV3();

    String settingsSnmpSendTestTrap();

    String settingsSnmpTrapSuccessfullySent();

    String settingsSnmpTrapFailedToSend();

    String settingsDownloadMibFile();

    String settingsVhostConstraint();

    String settingsRetryStrategyModerate();

    String settingsRetryStrategyAggressive();

    String settingsHeavyLoadConstraint();

    String settingsConcurrentWebConnectionsConstraint();

    String settingsConnectorCommunication();

    String settingsServerAccessProperties();

    String serversNoAgentServiceError();

    String serversAgentTableStatusColumn();

    String serversAgentTableAgentColumn();

    String serversAgentTableServiceColumn();

    String serversAgentTableFilesColumn();

    String serversViewConnectorLogs();

    String serversRun();

    String serversStop();

    String serversStartCommand();

    String serversStopCommand();

    String serversRestartCommand();

    String serversRefreshCommand();

    String serversRemoveCommand();

    String serversRemoveCommandWarning();

    String serversRemoveConnectorInstalledWarning();

    String serversActions();

    String serversActionsAllAgents();

    String serversExport();

    String serversServerSettings();

    String serversLogs();

    /**
     * Arguments map by position: selected fills {0} and total fills {1}. Both are Strings, so
     * Java's type checking cannot catch a reversed call, which would invert the counts shown. With
     * a pattern "{0} of {1}", the call ("3", "120") gives "3 of 120".
     */
    String serversSelectedAll(String selected, String total);

    /**
     * total fills {0}. This key and serversSelectedAbsoluteAll take the same single argument but
     * are distinct keys, so each can word the count differently.
     */
    String serversSelectAbsoluteAll(String total);

    String serversSelectedAbsoluteAll(String total);

    String serversTags();

    /**
     * open fills {0}; because it is a String, the caller decides exactly what text appears in that
     * slot.
     */
    String showFilters(String open);

    String serversSummary();

    String serversAgents();

    String serversAgentsStopped();

    String serversVMs();

    String serversHosts();

    String resizeMove();

    String resizeResize();

    String resizeMoveTooltip();

    String resizeResizeTooltip();

    String popupSupportedOS();

    String popupVMsSelected();

    String popupAgentNotConfigured();

    String popupProgressLabel();

    String popupIncorrectNumbers();

    /**
     * number fills {0} as supplied text. This key and popupTooBigNumber take the same single
     * argument, so choosing one or the other changes only the wording, not how the argument is
     * handled.
     */
    String popupTooSmallNumber(String number);

    String popupTooBigNumber(String number);

    String popupVMAccessCredentials();

    String popupEnterAccessCredentials();

    String popupMaxCPULoad();

    String popupMaxCPULoadPeriod();

    String popupEngageCPUUtilization();

    String popupTotalCPULoad();

    String popupDisengageTotalCPU();

    String popupDisengageTotalCPUPeriod();

    String popupStorageUtilizationName();

    String popupStorageUtilizationAllocated();

    String popupStorageUtilizationUtilized();

    String popupStorageUtilizationPercentage();

    String popupCpuAndMemory();

    String popupCPUUpTo();

    String popupMemoryUpTo();

    String popupIOThresholdUpTo();

    String popupSupportedOs();

    String popupProactiveManagement();

    String popupAscSortingButton();

    String popupDescSortingButton();

    String columnFilterBlanks();

    String popupSaveNewRevisionButton();

    String popupAdvanced();

    String popupCPUUtilizationControl();

    String popupMemoryConsumptionControl();

    String popupIOThreshold();

    String popupTableSettings();

    String popupColumn();

    String popupPrefereedWidthInPx();

    String popupSelectAll();

    String popupClearAll();

    String popupDefault();

    String popupPageSize();

    String logTaskId();

    /**
     * items fills {0}. As with the server selection keys, the count comes in as a string, so
     * passing "25" shows "25" exactly, and the lookup makes no plural adjustment.
     */
    String logSelectedAll(String items);

    /**
     * n fills {0} here and in logSelectedAbsoluteAll; these mirror serversSelectAbsoluteAll and
     * serversSelectedAbsoluteAll but are separate keys with their own translations.
     */
    String logSelectAbsoluteAll(String n);

    String logSelectedAbsoluteAll(String n);

    String logClearLog();

    String logErrorSubmission();

    String logSubmitError();

    String logTo();

    String logEntriesDetails();

    String logsSnmpNotConfigured();

    String logConfigureAlerts();

    String logAlerts();

    String logAlertType();

    String logWaiting();

    String libraryManagementServices();

    /**
     * packageName fills {0}; a pattern "Properties of {0}" called with "agent-pkg" gives
     * "Properties of agent-pkg".
     */
    String libraryCustomPropertiesTitle(String packageName);

    String libraryCantUploadNonVaiLibrary();

    /**
     * fileName fills {0}. libraryCantUploadNonVaiLibrary just above takes no argument, so of the
     * two only this message can name the rejected file.
     */
    String libraryCantUploadNonJsonLibrary(String fileName);

    String librarySetProperties();

    String libraryUseConfigFiles();

    String libraryNewManagementService();

    String libraryNewDiscoveryScript();

    String librarySelectDiscoveryScript();

    String librarySelectManagedAgent();

    String libraryBrowse();

    String libraryNewService();

    String libraryExport();

    String libraryAddNewFile();

    /**
     * title fills {0} and is inserted as given. Braces or apostrophes inside an argument value are
     * not parsed as pattern syntax.
     */
    String agentServiceParameterSchemeIncorrect(String title);

    String widgetsUntitledStandaloneAgent();

    String widgetsVersionWatermark();

    String widgetsVendorWatermark();

    String widgetsCommentWatermark();

    String widgetsServersTab();

    String widgetsLibraryTab();

    String widgetsJobsManagementTab();

    String widgetsActivitiesTab();

    String widgetsRulebaseTab();

    String widgetsUsersTab();

    String widgetsLogsAndAlertsTab();

    String widgetsSettingsTab();

    String widgetsDashboardTab();

    String widgetsScripts();

    String widgetsStandaloneAgents();

    String widgetsVersion();

    String widgetsVendor();

    String widgetsServiceOrDaemonName();

    String widgetsRevertChanges();

    String widgetsLibrary();

    String widgetsScript();

    String widgetsFilter();

    String widgetsRecentActivity();

    String widgetsTerminateRunningTasks();

    String widgetsWelcome();

    String widgetsSignOut();

    String widgetsSearch();

    String widgetsConsole();

    String widgetsPatchManagement();

    String widgetsPoweredBy();

    String widgetsAddStandaloneAgent();

    String widgetsCreateNewScript();

    String controllersShowAll();

    String controllersService();

    String controllersTaskCompleted();

    String controllersTaskFailed();

    String controllersTaskCancelled();

    String controllersTaskRunning();

    String controllersTaskInQueue();

    String controllersAgentTaskTableName();

    String controllersAgentTaskTableStatus();

    String controllersAgentTaskTableInitiatedBy();

    String controllersAgentTaskTableTicketId();

    String controllersAgentTaskTableIp();

    String controllersAgentTaskTableStart();

    String controllersAgentTaskTableFinish();

    String controllersAgentTaskTableDetails();

    /**
     * vCenterHost fills {0} and vmUuid fills {1}. With a pattern "{0} / {1}", the arguments
     * ("vc1", "4210-ab") give "vc1 / 4210-ab". Both are Strings, so swapping them at a call site
     * compiles and silently shows the values in the wrong slots.
     */
    String controllersAgentTaskVCenterAndUuid(String vCenterHost, String vmUuid);

    /**
     * coreServerId fills {0}; the caller passes it already as text.
     */
    String controllersAgentTaskCoreServerId(String coreServerId);

    String controllersNoData();

    String controllersEditLink();

    String controllersRemoveLink();

    String controllersConnectionErrorTitle();

    String controllersConnectionErrorDescription();

    String controllersServerErrorTitle();

    String controllersServerErrorDescription();

    String controllersSerializationErrorDescription();

    String controllersApplicationErrorDescription();

    String controllersSessionExpired();

    String controllersLicenseTrialExpired();

    String controllersLibraryTableManagementTool();

    String controllersLibraryTableServiceName();

    String controllersLibraryTableRevision();

    String controllersLibraryTableCreated();

    String controllersLibraryTableLastModified();

    String controllersLibraryTableCreatedBy();

    String controllersLibraryTableDeployedOn();

    String controllersLibraryTableComments();

    String controllersLibraryTableActions();

    String controllersUploadDiscoveryScript();

    /**
     * serviceName fills {0}. This has the same single-argument confirmation shape as
     * baseDeleteConfirmation but a different key, so its translation is kept separately.
     */
    String controllersLibraryDeleteConfirmation(String serviceName);

    String controllersLogsTableType();

    String controllersLogsTableDateTime();

    String controllersLogsTableTask();

    String controllersLogsTableTicketId();

    String controllersLogsTableAgent();

    String controllersLogsTableVM();

    String controllersLogsTableDescription();

    String controllersLogsTableTarget();

    String controllersLogsTableUser();

    String controllersLogsTableDetails();

    String controllersStartAgent();

    String controllersRestartAgent();

    String controllersStopAgent();

    String controllersRemoveAgent();

    String controllersRemoveVLink();

    String controllersInstallVLink();

    String controllersUpgradeVLink();

    String controllersUpgradeVLinkLoader();

    String controllersUpdateState();

    String controllersRemoveServer();

    String controllersNoSelectedEntries();

    String controllersErrorDescription();

    String controllersInfoSentNotification();

    String controllersDeleteAllSelectedElements();

    String controllersDeleteAllLogs();

    String controllersAudit();

    /**
     * version fills {0}; the text shown depends only on the string the caller passes, with no
     * formatting applied here.
     */
    String controllersAppVersion(String version);

    String controllersNameBusy();

    String controllersInvalidIP();

    String controllersServerNotFound();

    String controllersEmptyName();

    String controllersEmptyIP();

    String controllersConnected();

    String controllersTasksPerforming();

    String controllersRefreshInProgress();

    String controllersPhysAgentTableAgentName();

    String controllersPhysAgentTableVersion();

    String controllersPhysAgentTableVendor();

    String controllersPhysAgentTableComments();

    /**
     * agentName fills {0}, inserted verbatim into the confirmation pattern.
     */
    String controllersPhysAgentConfirmDelete(String agentName);

    String controllersPolicyTablePolicyName();

    String controllersPolicyTableActions();

    String controllersPolicyTableAgentType();

    String controllersPolicyTableLabels();

    /**
     * In this method and the next two, v fills {0} as text, so any unit wording lives in the
     * pattern. For example, controllersUpToMB("512") with a pattern "Up to {0} MB" gives "Up to
     * 512 MB".
     */
    String controllersCPUUpToCapacity(String v);

    String controllersUpToMB(String v);

    String controllersIOThreshold(String v);

    String controllersAlwaysOn();

    String controllersMore();

    String controllersAreYouSureToDelete();

    String controllersPolicy();

    String controllersPolicies();

    String controllersPolicyNameNotUnique();

    String controllersEmptyPolicyName();

    String controllersEmptyLabel();

    String controllersCPUValueError();

    String controllersMemoryValueError();

    String controllersIOThresholdValueError();

    String controllersFileName();

    String controllersRunFile();

    /**
     * fileName fills {0}. The same single-placeholder rule applies to
     * controllersDeleteScriptConfirmation with scriptName.
     */
    String controllersDeleteFileConfirmation(String fileName);

    String controllersSaveAsCSV();

    String controllersSaveAsHTML();

    String controllersCSVFileName();

    String controllersScriptTableLibrary();

    String controllersScriptTableScript();

    String controllersScriptTableCreatedBy();

    String controllersScriptTableCreationDate();

    String controllersScriptTableComment();

    String controllersDeleteScriptConfirmation(String scriptName);

    String controllersServerLogsTableType();

    String controllersServerLogsTableDate();

    String controllersServerLogsTableMessage();

    String controllersServerLogsTableDetails();

    String controllersConcurrentOperationsNumberChange();

    String controllersIncorrectValue();

    String controllersAllTags();

    String controllersDeleteTagTitle();

    String controllersRemoveTagTitle();

    String controllersDeleteTagConfirmation();

    /**
     * tagName fills {0} and entitiesSize fills {1}. The size comes as a string with no plural
     * selection, so with a pattern "Remove {0} from {1} items?" the call ("prod", "1") reads "from
     * 1 items" unless the translation avoids count-dependent wording.
     */
    String controllersRemoveTagConfirmation(String tagName, String entitiesSize);

    String controllersTagNameBusy();

    String controllersTooLongTagName();

    String controllersEmptyTagName();

    String controllersServersTableStatus();

    String controllersServersTableVmwareStatus();

    String controllersServersTableLastStatusCollected();

    String controllersServersTableDiscoveryTime();

    String controllersServersTableManaged();

    String controllersServersTableName();

    String controllersServersTableAgents();

    String controllersServersTableServices();

    String controllersServersTableType();

    String controllersServersTableIP();

    String controllersServersTableDnsName();

    String controllersServersTableHostName();

    String controllersServersTableVHost();

    String controllersServersTableVMXPath();

    String controllersServersTableOS();

    String controllersServersTableOSName();

    String controllersServersTableAttributes();

    String controllersServersTableCidr();

    String controllersServersTableAWSId();

    String controllersServersTableAWSType();

    String controllersServersTableAWSPublicIP();

    String controllersServersTableAWSPublicDNS();

    String controllersServersTableAWSRegion();

    String controllersServersTableAWSZone();

    String controllersServersTableAWSVirtualization();

    String controllersServersTableAWSlaunchTime();

    String controllersServersTableTags();

    String controllersServersTableProperties();

    String controllersServersTableSmartGroups();

    String controllersServersTablePower();

    String controllersServersTableToolsStatus();

    String controllersServersTableToolsVersion();

    String controllersServersTableCpu();

    String controllersServersTableCpuUtilization();

    String controllersServersTableMem();

    String controllersServersTableMemUtilization();

    String controllersServersTableStorage();

    String controllersServersTableStorageUtilization();

    String controllersServersTableVlinkVersion();

    String controllersServersTableVlinkStatus();

    String controllersServersTableUUID();

    String controllersServersTableInstanceUUID();

    String controllersServersTableAccount();

    String serversTableCoreServerId();

    String serversProtocolInUseColumn();

    String serversColumnDisconverySource();

    String controllersRunning();

    String controllersStoppedOrFailed();

    String controllersHasStoppedAgents();

    String controllersToolsMustBeRunning();

    String controllersLowToolsVersion();

    String controllersNonSupportedOS();

    String controllersValidCredentialsRequired();

    String controllersBlockedByQuestion();

    String controllersRequestFailedOnServer();

    String controllersCurrentFilterHasNoMatchedRows();

    /**
     * controllersClick, controllersHere and controllersToSetupVCenterCredentials are three
     * separate keys; this interface does not join them, so their order in a sentence is set
     * wherever they are combined.
     */
    String controllersClick();

    String controllersHere();

    String controllersToSetupVCenterCredentials();

    String controllersSomeServersAreUnmanaged();

    String controllersSureToContinue();

    String controllersNoConfigForAgent();

    String controllersCredentialsNotWork();

    String controllersToolsError();

    String controllersNotSupportedOS();

    String controllersAgentsExistWarningText();

    String controllersUserDirectoriesDomain();

    String controllersUserDirectories();

    String controllersLicenseBrichWarning();

    String controllersRestartScriptWarning();

    String controllersRestart();

    String controllersNoServiceInstalled();

    String controllersPermissionErrorDescription();

    String controllersPermissionErrorTitle();

    String controllersViewManagerLogs();

    String controllersPrepareLogService();

    String controllersCreatingLogService();

    String serversFilesTableNameColumn();

    String serversFilesTableSizeColumn();

    String serversFilesTableCreatedColumn();

    String serversFilesTableLastModifiedColumn();

    /**
     * selectedTaskType fills {0}, inserted as the caller supplies it.
     */
    String serversUnderActivityWarning(String selectedTaskType);

    String serversManageEndpointServices();

    String serversApplyRemoveCommand();

    String serversApplyRemoveEndpoints();

    /**
     * i fills {0}. The parameter is an int with no plural annotation, so one pattern serves every
     * value and the wording cannot differ between 1 and 2.
     */
    String serversApplyRemoveOtherEndpoints(int i);

    /**
     * systemString fills {0}. serversRemoveServicesMessage takes the same argument, so a caller
     * switches between apply and remove wording only by choosing which method to call.
     */
    String serversApplyServicesMessage(String systemString);

    String serversRemoveServicesMessage(String systemString);

    String serversAddStandaloneServerCommand();

    String serversAddStandaloneServerIpAddress();

    String serversAddStandaloneServerHostname();

    String serversAddStandaloneServerOS();

    String serversAddStandaloneServerAccessCredOpt();

    String controllersVMLacksPrerequisite();

    String controllersMachineIsOff();

    String controllersServerIsCollectingStatus();

    String connectorLogFilesTitle();

    String commandRemoveConnector();

    String commandRemoveConnectorDownWarning();

    String commandUpgradeConnector();

    String commandRemoveServer();

    String commandUpgradeConnectorApprove();

    String defineCredentials();

    String noCredentialsWarning();

    String noCredentialsAndCantSetWarning();

    String smartGroups();

    String smartNameBusy();

    String smartGroupNoGroupWithThisName();

    String smartGroupCantCreateEmpty();

    String smartGroupCantCreateByOtherSmartGroup();

    String applyChanges();

    String createAccount();

    String machineType();

    String accountType();

    String accountPasswordAuth();

    String accountSshKeyAuth();

    String accountEnableAccount();

    String accountSshKey();

    String accountSshKeyEncrypted();

    String accountSshKeyPassphrase();

    String accountSshKeyPassphraseConfirm();

    String accountSshKeyInvalid();

    String accountSshKeyMustBeUploaded();

    String accountPersonalOption();

    String accountPublicOption();

    String uploadButtonLabel();

    String accountSshKeyRemoveButton();

    String windows();

    String linux();

    String solaris();

    String aix();

    String mac();

    String aws();

    String useAsDefaultAccount();

    String windowsDefaultUser();

    String linuxDefaultUser();

    String solarisDefaultUser();

    String assignAccount();

    String addAccount();

    String defaultMarker();

    String page();

    String proceed();

    /**
     * loggedAccount fills {0}. The link and text variants below are distinct keys, so translating
     * one does not change the other. serversWithWrongAccountText fills {0} with neededAccount
     * instead.
     */
    String serversWithoutAccountLink(String loggedAccount);

    String serversWithoutAccountText(String loggedAccount);

    String serversWithWrongAccountText(String neededAccount);

    String serversTicketId();

    String serversTicketIdTextBox();

    String serversTagNew();

    String serversTagEdit();

    String newTagButton();

    String assignTagButton();

    String serverSettingsAgentRunning();

    String serverSettingsAgentAlerted();

    String serverSettingsAgentStopped();

    String assignAccountToServers();

    String authentication();

    /**
     * Returns a single connective on its own; any phrase built with it is assembled outside this
     * interface.
     */
    String and();

    String vmAccountFormNonEqualOSError();

    String vmAccountMenuNonEqualOSError();

    String vmAccountWantAssignAccount();

    String vmAccountHowToAssignAccount();

    String serverSettingsRestartScriptDefined();

    String serverSettingsRestartScriptNotDefined();

    /**
     * This run of no-argument validation messages takes no values, so the rejected number or limit
     * cannot appear inside these texts.
     */
    String settingsIncorrectVmsInterval();

    String settingsIncorrectVmsDisconnected();

    String settingsIncorrectSessionTimeout();

    String settingsIncorrectConsumerSize();

    String settingsIncorrectConcurrentOpsPerHost();

    String settingsIncorrectVhostConstraint();

    String settingsIncorrectHeavyLoadConstraint();

    String settingsIncorrectConcurrentWebConnectionsConstraint();

    String settingsIncorrectRetryIntervals();

    String settingsIncorrectServerStatusObsolescenceConstraint();

    String permissionsAdminsTooltip();

    String permissionsUsersTooltip();

    String permissionsAdminsTooltipTitle();

    String permissionsUsersTooltipTitle();

    String vcenterHasMoreLinkedMachines();

    String columnSettingsTooltip();

    String defaultExceptionDialogTitle();

    String closeErrorDialogButton();

    String showErrorDetailsDialogButton();

    String hideErrorDetailsDialogButton();

    String ldapFailToUpdateData();

    String credentialsControllerAccountName();

    String settingsEmptyAccountNameError();

    String settingsCoreServerURL();

    String credentialsAccountNameIsNotUnique();

    String serverSettingsNoAgentFitServers();

    String settingsEmailEnabled();

    String settingsMailingStatus();

    String settingsForceStandaloneVlink();

    String settingsHypervisorCommunicationDisabled();

    String settingsHypervisorCommunicationEnabled();

    String settingsHypervisorCommunicationForConnectOnly();

    String allOperationSystems();

    String needCoreServerUrlMessage();

    String needCoreServerUrlTitle();

    String agentsTerminateMyTasks();

    String agentsTerminateAllTasks();

    String agentsTasksTermination();

    String firstLogPortion();

    String previousLogPortion();

    String nextLogPortion();

    String lastLogPortion();

    String managerLogs();

    String emailLogEmail();

    String emailLogEmailInstructions();

    String emailLogStatus();

    String emailLogEditConfiguration();

    String emailLogEnable();

    String emailLogSuccessfullySent();

    String emailLogFailedToSend();

    String emailLogLoggingParameters();

    String emailLogTestEmail();

    String emailLogNotConfigured();

    String controllersRegisterAgent();

    String controllersDeRegisterAgent();

    String controllersModifyBackendAssignmetAgent();

    String controllersRunDiscovery();

    String healthName();

    String healthAgent();

    String healthPlatform();

    String healthCreatedBy();

    String healthDate();

    String healthComment();

    String healthActions();

    String healthMonitoringTests();

    String addHealthTest();

    String backEndPlugin();

    String backEndPluginRemove();

    String backEndPluginUpload();

    String backEndPluginDownload();

    String backEndPluginConfig();

    String backEndIp();

    String backEndPolicyGroup();

    String backEndDescription();

    /**
     * testName fills {0}; this shares the delete-confirmation shape of
     * controllersLibraryDeleteConfirmation but is a separate key.
     */
    String controllersHealthTestDeleteConfirmation(String testName);

    String controllersHealthTestDeleteTooltip();

    String healthTestGeneral();

    String healthTestMonitoring();

    String healthTestcomments();

    String healthTestBrowse();

    String healthTestDownload();

    String healthTestNameWatermark();

    String backEndGroupsWatermark();

    String backEndHostnameWatermark();

    String serversAddStandaloneServerLoadAccessCredError();

    String serversAddStandaloneServerCreateError();

    String libraryCopyService();

    String settingsIncorrectStandaloneWindowsConnectorPath();

    String settingsIncorrectStandaloneLinuxConnectorPath();

    String settingsStandaloneLinuxConnectorPath();

    String settingsStandaloneWindowsConnectorPath();

    String jobsManagementTableJobId();

    String jobsManagementTableTaskName();

    String jobsManagementTableServer();

    String jobsManagementTableIp();

    String jobsManagementTableProduct();

    String jobsManagementTableProgress();

    String jobsManagementTableTicketId();

    String jobsManagementTableService();

    String tableStartTime();

    String tableEndTime();

    String jobsManagementTableDetails();

    String jobsManagementCancelTasks();

    String settingsPolicyAutomaticRemediationEnabled();

    String settingsVlinkINstallCommandArgs();

    String smartGroupUsedByPolicyRule();

    String viewAllTasks();

    String activitiesTableStatus();

    String activitiesTableDescription();

    String activitiesTableServers();

    String activitiesTableDetails();

    String activitiesTableViewTasks();

    String settingsEditThrottlingConfigButton();

    String settingsThrottlingPopupName();

    String popupAgentNotSelected();

    String viewTasks();

    String savingInProgress();

    String memoryAndCpuUnlimited();

    String healthTestNameErrorMessageWatermark();

    String serviceNameAlreadyExist();

    String rename();

    String facetTaskStatusActiveInstallations();

    String facetTaskStatusQueuedInstallations();

    String facetPowerStateUnknown();

    String facetPowerStateOff();

    String facetPowerStateSuspended();

    String facetPowerStateOn();

    String facetPowerStatusUnknown();

    String facetPowerStatusNotAvailable();

    String facetPowerStatusInvalidCredentials();

    String facetPowerStatusBlockedByQuestion();

    String facetVlinkStatusConnected();

    String facetVlinkStatusDisconnected();

    String facetVlinkStatusConnectorDown();

    String facetVlinkStateAvailable();

    String facetEndpointUntested();

    String facetSetGroups();

    String facetServerStatusRefreshInformation();

    String numericFilterNotValid();

    String dateFilterNotValid();

    String fromDateIsInFuture();

    String createActivityForLargeNumberOfServers();

    String usingSmartGroup();

    String jobsManagementQueuedFacetLabel();

    String jobsManagementDoneFacetLabel();

    String activitiesInProgressFacetLabel();

    String activitiesPendingFacetLabel();

    String selectAllServersWithoutOrWrongAccount();

    String serversManageBranoviaOnServerCommand();

    String deployBranoviaToServers();

    String serversNoBranoviaServicesConfigured();

    String serversManageBranoviaOnServerSelect();

    /**
     * many fills {0}. As with serversApplyRemoveOtherEndpoints, it is an int without a plural
     * annotation, so one pattern serves every count.
     */
    String serversManageBranoviaOnServerOtherServices(int many);

    String deployBranoviaConfigurationService();

    String searchPlaceHolder();

    String controllersAddUsersDirectory();

    String facetInstallVlink();

    String facetRemoveVlink();

    String facetUpgradeVlink();

    String facetServerManaged();

    String facetServerUnknownManaged();

    String facetServerNotManaged();

    String facetReconfigureVlink();

    String emailInvalidErrorMessage();

    /**
     * serversCount fills {0} and info fills {1}. With a pattern "{0} servers selected. {1}", the
     * call (5, "Ready") gives "5 servers selected. Ready". Mixing int and String here makes a
     * swapped call fail to compile.
     */
    String commandSelectedServerSizeAndInfo(int serversCount, String info);

    /**
     * packageName fills {0} and packageUrl fills {1}. A URL containing braces or apostrophes is
     * inserted as an argument value, so it is not read as pattern syntax.
     */
    String commandPackageContradictsUrl(String packageName, String packageUrl);

    String commandSelectAllServers();

    String emptyField();

    String enterNumberValue();

    String enterIpAddress();

    String unstoppableAgent();

    String noServiceName();

    String baseUseSslCheckbox();

    String baseSslTrustAllCheckbox();

    String facetAgent();

    String controllersReconfigureVLink();

    String deployServices();

    /**
     * selectedServiceName fills {0}, inserted verbatim.
     */
    String serversApplyMultiServicesConflict(String selectedServiceName);

    String downloadRecursive();

    String fileDownloadFailed();

    String filesFromMachineFailure();

    String manageUsers();

    String downloadBranoviaLogPackage();

    String clearAccount();

    String baseCredentialsEnabled();

    String baseCredentialsDisabled();

    String disabledDetails();

    String accountScope();

    String accountScopeColumnLabel();

    String importTags();

    String importTagsUploadFailed();

    String importTagsUploadSuccessed();

    String importTagsUploadSuccessedBody();

    String controllersServersTableClusterName();

    String controllersServersTableDatacenterName();

    String serverSettingsAgentAsPackage();

    /**
     * The suffix is returned alone; where it is appended to a name is decided by the caller.
     */
    String unmanagedSuffix();

    String nativeAgentPropertyName();

    String nativeAgentPropertyValue();

    String toolIsNotBranoviaManaged();

    String nativeAgentNoProperties();

    String controllersTakeoverVagent();

    String settingsMailinguseEncryptionCheckbox();

    String settingsMailingEncryptionPassword();

    String settingsMailingEncryptionPassword2();

    /**
     * date arrives already formatted as text and fills {0}, so the date layout shown is the
     * caller's choice; it is not produced by the locale's date formatting.
     */
    String settingMailingLastChangeMsg(String date);

    String settingsMailingEcryptAttachment();

    String settingsMailingZipPassword();

    String settingsNotMatchingZipPasswordError();

    String settingsZipPasswordEmptyError();

    String updateServiceName();

    String controllersDiscoveryScript();

    String uploadDiscoveryFileLabel();

    String downloadSuggestedDiscoveryFileLabel();

    String activitiesTableServersNames();

    String jobsManagementTableServerName();

}

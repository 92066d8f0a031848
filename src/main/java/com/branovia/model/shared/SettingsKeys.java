package com.branovia.model.shared;

/**
 * Keys of the system settings stored as key/value pairs. The constant name is the stored key;
 * {@link SystemSettings} reads and writes its values under these keys.
 */
public enum SettingsKeys {
    // execution server and core server
    vmsUpdateInterval,
    vmsDisconnectionTimeMinutes,
    csConsumerSize,
    csConcurrentOpsPerHost,
    vhostConstraint,
    heavyLoadConstraint,
    concurrentWebConnectionsConstraint,
    coreServerURL,
    installVlinkCommandArgs,
    connectorCommunication,
    standaloneLinuxConnectorPath,
    standaloneWindowsConnectorPath,
    restoreStandaloneAgent,
    discoveryContent,
    discoveryVersion,
    // advanced settings
    useTicketIdReferenceForActivities,
    createExceptionsForPlatformMismatch,
    useConfigFilesForPackages,
    followLdapReferrals,
    isPolicyAutomaticRemediationEnabled,
    retryStrategyModerate,
    retryStrategyAggressive,
    numberOfRulesLimit,
    agentPackageDeleteEnabled,
    sessionTimeout,
    // throttling
    engageTotalCpuMachinePrecentage,
    engageTotalCpuMachinePeriod,
    disengageTotalCpuMachinePeriod,
    // mail server
    mailEnabled,
    mailSmtpHost,
    mailSmtpPort,
    mailUseSsl,
    mailSslCertificateCheck,
    mailDomainName,
    mailUsername,
    mailPassword,
    mailAttachmentEncryptEnabled,
    zipEncryptionPassword,
    zipPasswordChangedTime,
    // log e-mails and alerts
    mailLogEnabled,
    mailLogEmail,
    audit_log_alert_option,
    info_log_alert_option,
    warning_log_alert_option,
    error_log_alert_option,
    // SNMP
    snmp_enablement,
    snmp_community_name,
    snmp_manager_ip,
    snmp_manager_port,
    snmp_version,
    // syslog
    syslogEnabled,
    syslogIp,
    syslogPort;

    /**
     * The name used for this setting in audit log messages.
     */
    public String getDisplayName() {
        // Returns the constant name unchanged, so audit messages show the stored key itself, for
        // example snmp_manager_port. Renaming a constant changes both.
        return name();
    }
}

/*
 * Keeps every setting in one map from SettingsKeys to strings. Setters pass through put, which
 * writes String.valueOf of the value, and getters pass through getString, which turns an absent or
 * empty entry into null before any conversion. Numbers are trimmed and parsed, enums are parsed by
 * exact constant name, booleans use Boolean.valueOf, and lists are split on commas. A value that
 * fails to parse reads as null, or is skipped within a list, so no getter throws. Boolean keys
 * have two kinds of getter: one returning Boolean, which keeps unset apart from false, and one
 * returning boolean through getFlag, which folds unset into false.
 */
package com.branovia.model.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * System settings as key/value pairs. Only the keys that were set are present, so a settings
 * object built on the client carries just the changed settings and {@link #map()} tells which
 * keys are to be saved. Values are kept as strings; the typed accessors convert them. A setter
 * given null stores an empty value, which its getter reads back as null.
 */
public class SystemSettings implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * The single store behind every accessor and map(), so typed reads and the raw map always show
     * the same values.
     */
    private HashMap<SettingsKeys, String> properties = new HashMap<SettingsKeys, String>();

    public SystemSettings() {
    }

    /**
     * Copies the entries with putAll, so later changes to the given map do not reach these
     * settings; a null map gives empty settings.
     */
    public static SystemSettings createFromMap(Map<SettingsKeys, String> map) {
        SystemSettings settings = new SystemSettings();
        if (map != null) {
            settings.properties.putAll(map);
        }
        return settings;
    }

    /**
     * The settings that are present, by key. The returned map is the live content of this object.
     */
    public Map<SettingsKeys, String> map() {
        // Writes made through this map skip put, so a null value can be stored directly; getString
        // reads it the same as an absent key.
        return properties;
    }

    // execution server and core server

    public Integer getVmsUpdateInterval() {
        // Every Integer getter returns null both for an unset key and for text that is not a
        // number.
        return getInteger(SettingsKeys.vmsUpdateInterval);
    }

    public void setVmsUpdateInterval(Integer vmsUpdateInterval) {
        put(SettingsKeys.vmsUpdateInterval, vmsUpdateInterval);
    }

    public Integer getVmsDisconnectionTimeMinutes() {
        return getInteger(SettingsKeys.vmsDisconnectionTimeMinutes);
    }

    /**
     * Writes the same key that getVmsDisconnectionTimeMinutes reads.
     */
    public void setVmsDisconnectionTime(Integer vmsDisconnectionTimeMinutes) {
        put(SettingsKeys.vmsDisconnectionTimeMinutes, vmsDisconnectionTimeMinutes);
    }

    /**
     * This key and the next four have no setter in this class; their values arrive through
     * createFromMap or map().
     */
    public Integer getCsConsumerSize() {
        return getInteger(SettingsKeys.csConsumerSize);
    }

    public Integer getCsConcurrentOpsPerHost() {
        return getInteger(SettingsKeys.csConcurrentOpsPerHost);
    }

    public Integer getVhostConstraint() {
        return getInteger(SettingsKeys.vhostConstraint);
    }

    public Integer getHeavyLoadConstraint() {
        return getInteger(SettingsKeys.heavyLoadConstraint);
    }

    public Integer getConcurrentWebConnectionsConstraint() {
        return getInteger(SettingsKeys.concurrentWebConnectionsConstraint);
    }

    public String getCoreServerURL() {
        return getString(SettingsKeys.coreServerURL);
    }

    public String getInstallVlinkCommandArgs() {
        return getString(SettingsKeys.installVlinkCommandArgs);
    }

    public ConnectorCommunication getConnectorCommunication() {
        // Parsed by exact constant name without trimming, unlike the numeric getters; a name that
        // matches no constant reads as null instead of throwing.
        String value = getString(SettingsKeys.connectorCommunication);
        if (value == null) {
            return null;
        }
        try {
            return ConnectorCommunication.valueOf(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public void setConnectorCommunication(ConnectorCommunication connectorCommunication) {
        // Stores name() so that the getter's valueOf reads the same constant back; null stores an
        // empty value that reads as null.
        put(SettingsKeys.connectorCommunication, connectorCommunication == null ? null : connectorCommunication.name());
    }

    public String getStandaloneLinuxConnectorPath() {
        return getString(SettingsKeys.standaloneLinuxConnectorPath);
    }

    public String getStandaloneWindowsConnectorPath() {
        return getString(SettingsKeys.standaloneWindowsConnectorPath);
    }

    /**
     * Unset, or any text other than true in any case, gives false.
     */
    public boolean getRestoreStandaloneAgent() {
        return getFlag(SettingsKeys.restoreStandaloneAgent);
    }

    public String getDiscoveryContent() {
        return getString(SettingsKeys.discoveryContent);
    }

    public void setDiscoveryContent(String discoveryContent) {
        put(SettingsKeys.discoveryContent, discoveryContent);
    }

    public Long getDiscoveryVersion() {
        // Read as a Long, so values beyond the int range fit.
        return getLong(SettingsKeys.discoveryVersion);
    }

    public void setDiscoveryVersion(Long discoveryVersion) {
        put(SettingsKeys.discoveryVersion, discoveryVersion);
    }

    // advanced settings

    public boolean getUseTicketIdReferenceForActivities() {
        return getFlag(SettingsKeys.useTicketIdReferenceForActivities);
    }

    /**
     * Returns a Boolean rather than a flag, so callers can tell an unset value (null) from a
     * stored false.
     */
    public Boolean shouldCreateExceptionsForPlatformMismatch() {
        return getBoolean(SettingsKeys.createExceptionsForPlatformMismatch);
    }

    public boolean getUseConfigFilesForPackages() {
        return getFlag(SettingsKeys.useConfigFilesForPackages);
    }

    public boolean getFollowLdapReferrals() {
        return getFlag(SettingsKeys.followLdapReferrals);
    }

    public boolean isEnablePolicyAutomaticRemediation() {
        return getFlag(SettingsKeys.isPolicyAutomaticRemediationEnabled);
    }

    /**
     * The retry intervals stored as a comma separated list; entries that are not numbers are
     * skipped.
     */
    public List<Integer> getRetryStrategyModerate() {
        return getIntegerList(SettingsKeys.retryStrategyModerate);
    }

    public List<Integer> getRetryStrategyAggressive() {
        return getIntegerList(SettingsKeys.retryStrategyAggressive);
    }

    public Integer getNumberOfRulesLimit() {
        return getInteger(SettingsKeys.numberOfRulesLimit);
    }

    public boolean isAgentPackageDeleteEnabled() {
        return getFlag(SettingsKeys.agentPackageDeleteEnabled);
    }

    /**
     * The session timeout in minutes.
     */
    public Integer getSessionTimeout() {
        return getInteger(SettingsKeys.sessionTimeout);
    }

    // throttling

    public String getEngageTotalCpuMachinePrecentage() {
        // Throttling values are kept and returned as raw strings, with no numeric check in either
        // direction; the setter stores whatever text it is given.
        return getString(SettingsKeys.engageTotalCpuMachinePrecentage);
    }

    public void setEngageTotalCpuMachinePrecentage(String engageTotalCpuMachinePrecentage) {
        put(SettingsKeys.engageTotalCpuMachinePrecentage, engageTotalCpuMachinePrecentage);
    }

    public String getEngageTotalCpuMachinePeriod() {
        return getString(SettingsKeys.engageTotalCpuMachinePeriod);
    }

    public void setEngageTotalCpuMachinePeriod(String engageTotalCpuMachinePeriod) {
        put(SettingsKeys.engageTotalCpuMachinePeriod, engageTotalCpuMachinePeriod);
    }

    public String getDisengageTotalCpuMachinePeriod() {
        return getString(SettingsKeys.disengageTotalCpuMachinePeriod);
    }

    public void setDisengageTotalCpuMachinePeriod(String disengageTotalCpuMachinePeriod) {
        put(SettingsKeys.disengageTotalCpuMachinePeriod, disengageTotalCpuMachinePeriod);
    }

    // mail server

    public Boolean getMailEnabled() {
        return getBoolean(SettingsKeys.mailEnabled);
    }

    public void setMailEnabled(Boolean mailEnabled) {
        // put turns Boolean.TRUE into the text true, which getBoolean parses back.
        put(SettingsKeys.mailEnabled, mailEnabled);
    }

    public String getMailSmtpHost() {
        return getString(SettingsKeys.mailSmtpHost);
    }

    public void setMailSmtpHost(String mailSmtpHost) {
        put(SettingsKeys.mailSmtpHost, mailSmtpHost);
    }

    public Integer getMailSmtpPort() {
        return getInteger(SettingsKeys.mailSmtpPort);
    }

    public void setMailSmtpPort(Integer mailSmtpPort) {
        // Stored as decimal text; a non-number placed through map() reads back as null.
        put(SettingsKeys.mailSmtpPort, mailSmtpPort);
    }

    public Boolean getMailUseSsl() {
        return getBoolean(SettingsKeys.mailUseSsl);
    }

    public void setMailUseSsl(Boolean mailUseSsl) {
        put(SettingsKeys.mailUseSsl, mailUseSsl);
    }

    public Boolean getMailSslCertificateCheck() {
        return getBoolean(SettingsKeys.mailSslCertificateCheck);
    }

    public void setMailSslCertificateCheck(Boolean mailSslCertificateCheck) {
        put(SettingsKeys.mailSslCertificateCheck, mailSslCertificateCheck);
    }

    public String getMailDomainName() {
        return getString(SettingsKeys.mailDomainName);
    }

    public void setMailDomainName(String mailDomainName) {
        put(SettingsKeys.mailDomainName, mailDomainName);
    }

    public String getMailUsername() {
        return getString(SettingsKeys.mailUsername);
    }

    public void setMailUsername(String mailUsername) {
        put(SettingsKeys.mailUsername, mailUsername);
    }

    public String getMailPassword() {
        return getString(SettingsKeys.mailPassword);
    }

    public void setMailPassword(String mailPassword) {
        put(SettingsKeys.mailPassword, mailPassword);
    }

    public Boolean getMailAttachmentEncryptEnabled() {
        return getBoolean(SettingsKeys.mailAttachmentEncryptEnabled);
    }

    public void setMailAttachmentEncryptEnabled(Boolean mailAttachmentEncryptEnabled) {
        put(SettingsKeys.mailAttachmentEncryptEnabled, mailAttachmentEncryptEnabled);
    }

    public String getZipEncryptionPassword() {
        return getString(SettingsKeys.zipEncryptionPassword);
    }

    public void setZipEncryptionPassword(String zipEncryptionPassword) {
        put(SettingsKeys.zipEncryptionPassword, zipEncryptionPassword);
    }

    /**
     * When the zip password was last changed, in milliseconds since the epoch.
     */
    public Long getZipPasswordChangedTime() {
        return getLong(SettingsKeys.zipPasswordChangedTime);
    }

    public void setZipPasswordChangedTime(Long zipPasswordChangedTime) {
        // Stored as the decimal text of the long; getLong parses it back, so any long round-trips.
        put(SettingsKeys.zipPasswordChangedTime, zipPasswordChangedTime);
    }

    // log e-mails and alerts

    public Boolean getMailLogEnabled() {
        return getBoolean(SettingsKeys.mailLogEnabled);
    }

    public void setMailLogEnabled(Boolean mailLogEnabled) {
        put(SettingsKeys.mailLogEnabled, mailLogEnabled);
    }

    /**
     * The e-mail addresses that receive log e-mails, as the user entered them.
     */
    public String getRawLogEmailsList() {
        // Returned unsplit; this class does no parsing or checking of the addresses.
        return getString(SettingsKeys.mailLogEmail);
    }

    public void setRawLogEmailsList(String rawLogEmailsList) {
        put(SettingsKeys.mailLogEmail, rawLogEmailsList);
    }

    public AlertOption getAuditLogAlertOption() {
        return getAlertOption(SettingsKeys.audit_log_alert_option);
    }

    public void setAuditLogAlertOption(AlertOption auditLogAlertOption) {
        // Alert options are stored by constant name through putAlertOption and read back by
        // getAlertOption.
        putAlertOption(SettingsKeys.audit_log_alert_option, auditLogAlertOption);
    }

    public AlertOption getInfoLogAlertOption() {
        return getAlertOption(SettingsKeys.info_log_alert_option);
    }

    public void setInfoLogAlertOption(AlertOption infoLogAlertOption) {
        putAlertOption(SettingsKeys.info_log_alert_option, infoLogAlertOption);
    }

    public AlertOption getWarningLogAlertOption() {
        return getAlertOption(SettingsKeys.warning_log_alert_option);
    }

    public void setWarningLogAlertOption(AlertOption warningLogAlertOption) {
        putAlertOption(SettingsKeys.warning_log_alert_option, warningLogAlertOption);
    }

    public AlertOption getErrorLogAlertOption() {
        return getAlertOption(SettingsKeys.error_log_alert_option);
    }

    public void setErrorLogAlertOption(AlertOption errorLogAlertOption) {
        putAlertOption(SettingsKeys.error_log_alert_option, errorLogAlertOption);
    }

    // SNMP

    public Boolean getSNMPEnablement() {
        return getBoolean(SettingsKeys.snmp_enablement);
    }

    public void setSNMPEnablement(Boolean snmpEnablement) {
        put(SettingsKeys.snmp_enablement, snmpEnablement);
    }

    public String getSNMPCommunityName() {
        return getString(SettingsKeys.snmp_community_name);
    }

    public void setSNMPCommunityName(String snmpCommunityName) {
        put(SettingsKeys.snmp_community_name, snmpCommunityName);
    }

    public String getSNMPManagerIP() {
        return getString(SettingsKeys.snmp_manager_ip);
    }

    public void setSNMPManagerIP(String snmpManagerIp) {
        put(SettingsKeys.snmp_manager_ip, snmpManagerIp);
    }

    public Integer getSNMPManagerPort() {
        return getInteger(SettingsKeys.snmp_manager_port);
    }

    public void setSNMPManagerPort(Integer snmpManagerPort) {
        put(SettingsKeys.snmp_manager_port, snmpManagerPort);
    }

    public SnmpVersion getSNMPVersion() {
        String value = getString(SettingsKeys.snmp_version);
        if (value == null) {
            return null;
        }
        try {
            return SnmpVersion.valueOf(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public void setSNMPVersion(SnmpVersion snmpVersion) {
        // The same name-based round trip as the connector setting: SNMP_V2 is stored as the text
        // SNMP_V2.
        put(SettingsKeys.snmp_version, snmpVersion == null ? null : snmpVersion.name());
    }

    // syslog

    public Boolean getSyslogEnabled() {
        return getBoolean(SettingsKeys.syslogEnabled);
    }

    public void setSyslogEnabled(Boolean syslogEnabled) {
        put(SettingsKeys.syslogEnabled, syslogEnabled);
    }

    public String getSyslogIp() {
        return getString(SettingsKeys.syslogIp);
    }

    public void setSyslogIp(String syslogIp) {
        put(SettingsKeys.syslogIp, syslogIp);
    }

    public Integer getSyslogPort() {
        return getInteger(SettingsKeys.syslogPort);
    }

    public void setSyslogPort(Integer syslogPort) {
        put(SettingsKeys.syslogPort, syslogPort);
    }

    // conversions

    private void put(SettingsKeys key, Object value) {
        // A null value still puts the key, with an empty string, so map() lists it and the cleared
        // setting is saved rather than left out. Integer 25 becomes the text 25, and Boolean.FALSE
        // becomes false.
        properties.put(key, value == null ? "" : String.valueOf(value));
    }

    /**
     * The stored value, or null when the key is absent or its value is empty.
     */
    private String getString(SettingsKeys key) {
        String value = properties.get(key);
        // Treats empty as absent. Whitespace-only text is not empty, so it passes here, and the
        // numeric getters then fail on it and return null.
        return value == null || value.isEmpty() ? null : value;
    }

    private Integer getInteger(SettingsKeys key) {
        String value = getString(key);
        if (value == null) {
            return null;
        }
        try {
            // Trimmed first, so 30 with surrounding spaces gives 30. Text such as 30s, or a value
            // beyond the Integer range such as 2147483648, throws NumberFormatException and reads
            // as null.
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private Long getLong(SettingsKeys key) {
        String value = getString(key);
        if (value == null) {
            return null;
        }
        try {
            // Same as getInteger, but across the long range.
            return Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private Boolean getBoolean(SettingsKeys key) {
        String value = getString(key);
        // Boolean.valueOf gives TRUE only for true in any case; any other non-empty text, such as
        // yes, reads as FALSE, not null.
        return value == null ? null : Boolean.valueOf(value.trim());
    }

    /**
     * A flag that is absent counts as false.
     */
    private boolean getFlag(SettingsKeys key) {
        // TRUE.equals also accepts null, so an absent key gives false without a separate null
        // check.
        return Boolean.TRUE.equals(getBoolean(key));
    }

    private List<Integer> getIntegerList(SettingsKeys key) {
        // A new list on each call, empty rather than null when the key is unset, so callers may
        // iterate or change it freely.
        List<Integer> result = new ArrayList<Integer>();
        String value = getString(key);
        if (value == null) {
            return result;
        }
        // Square brackets are removed wherever they appear, so both the List toString form [10,
        // 20, 30] and plain 10,20,30 parse to [10, 20, 30]. Empty items from a trailing or doubled
        // comma are skipped.
        for (String item : value.replace("[", "").replace("]", "").split(",")) {
            String trimmed = item.trim();
            if (!trimmed.isEmpty()) {
                try {
                    // For example, [5, x, 15] yields [5, 15]: x fails to parse and is dropped
                    // without affecting the other entries.
                    result.add(Integer.valueOf(trimmed));
                } catch (NumberFormatException e) {
                    // not a number; skipped
                }
            }
        }
        return result;
    }

    private AlertOption getAlertOption(SettingsKeys key) {
        String value = getString(key);
        if (value == null) {
            return null;
        }
        try {
            // Not trimmed, and an unknown name reads as null rather than throwing.
            return AlertOption.valueOf(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private void putAlertOption(SettingsKeys key, AlertOption option) {
        // Stores the constant name, or for null an empty value, through put, so the key stays
        // present either way.
        put(key, option == null ? null : option.name());
    }
}

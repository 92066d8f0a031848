/*
 * Serves the system settings stored as SProperty rows, laid over a built-in table of default
 * values. DEFAULTS is built once in the static block and is never changed. Each call of defaults()
 * copies it into a fresh EnumMap and adds coreServerURL from configuration when that is set, so
 * callers may modify their copy. getSProperties lays every stored row whose key names a
 * SettingsKeys constant over that copy and builds a SystemSettings from the result. create, update
 * and getPropertyByKey each work on a single row.
 */
package com.branovia.management.settings.services;

import com.branovia.management.settings.entities.SProperty;
import com.branovia.model.shared.SettingsKeys;
import com.branovia.model.shared.SystemSettings;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The stored system settings: one row per key. A key without a row has its default value.
 * <p>
 * Named explicitly, because vmanage.server.service.SettingsService has the same simple name.
 */
@Service("newSettingsService")
public class SettingsService {

    /**
     * Values are kept as strings, the same form as the database column; a key missing from this
     * map has no default.
     */
    private static final Map<SettingsKeys, String> DEFAULTS;

    static {
        Map<SettingsKeys, String> defaults = new EnumMap<SettingsKeys, String>(SettingsKeys.class);
        // execution server and core server
        defaults.put(SettingsKeys.vmsUpdateInterval, "60");
        defaults.put(SettingsKeys.vmsDisconnectionTimeMinutes, "10");
        defaults.put(SettingsKeys.csConsumerSize, "10");
        defaults.put(SettingsKeys.csConcurrentOpsPerHost, "5");
        defaults.put(SettingsKeys.vhostConstraint, "10");
        defaults.put(SettingsKeys.heavyLoadConstraint, "5");
        defaults.put(SettingsKeys.concurrentWebConnectionsConstraint, "50");
        defaults.put(SettingsKeys.connectorCommunication, "ENABLED");
        defaults.put(SettingsKeys.restoreStandaloneAgent, "false");
        // advanced settings
        defaults.put(SettingsKeys.useTicketIdReferenceForActivities, "false");
        defaults.put(SettingsKeys.createExceptionsForPlatformMismatch, "false");
        defaults.put(SettingsKeys.useConfigFilesForPackages, "false");
        defaults.put(SettingsKeys.followLdapReferrals, "false");
        defaults.put(SettingsKeys.isPolicyAutomaticRemediationEnabled, "false");
        defaults.put(SettingsKeys.numberOfRulesLimit, "1000");
        defaults.put(SettingsKeys.agentPackageDeleteEnabled, "false");
        defaults.put(SettingsKeys.sessionTimeout, "30");
        // mail server
        defaults.put(SettingsKeys.mailEnabled, "false");
        defaults.put(SettingsKeys.mailSmtpPort, "25");
        defaults.put(SettingsKeys.mailUseSsl, "false");
        defaults.put(SettingsKeys.mailSslCertificateCheck, "true");
        defaults.put(SettingsKeys.mailAttachmentEncryptEnabled, "false");
        // log e-mails and alerts
        defaults.put(SettingsKeys.mailLogEnabled, "false");
        defaults.put(SettingsKeys.mailLogEmail, "");
        defaults.put(SettingsKeys.audit_log_alert_option, "NONE");
        defaults.put(SettingsKeys.info_log_alert_option, "NONE");
        defaults.put(SettingsKeys.warning_log_alert_option, "NONE");
        defaults.put(SettingsKeys.error_log_alert_option, "NONE");
        // SNMP
        defaults.put(SettingsKeys.snmp_enablement, "false");
        defaults.put(SettingsKeys.snmp_manager_port, "162");
        defaults.put(SettingsKeys.snmp_version, "SNMP_V2");
        // syslog
        defaults.put(SettingsKeys.syslogEnabled, "false");
        defaults.put(SettingsKeys.syslogPort, "514");
        // Wrapped unmodifiable so the shared table cannot change; callers only ever get copies
        // through defaults().
        DEFAULTS = Collections.unmodifiableMap(defaults);
    }

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * The address the agents reach this server at: the default of coreServerURL.
     */
    @Value("${branovia.core-server-url:}")
    private String coreServerUrl;

    /**
     * The stored row of the key; null when the key has none.
     */
    @Transactional(readOnly = true)
    public SProperty getPropertyByKey(SettingsKeys key) {
        // Matches on the enum constant's name, which is how create stores keys. getResultList is
        // used instead of getSingleResult, so no row gives an empty list rather than a
        // NoResultException.
        List<SProperty> found = entityManager
                .createQuery("select p from SProperty p where p.key = :key", SProperty.class)
                .setParameter("key", key.name())
                .getResultList();
        // The unique constraint on property_key allows at most one row per key, so the first row
        // is the only one.
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * The value a key has while it has no stored row; null when it has no default.
     */
    public String getDefaultPropertyValue(SettingsKeys key) {
        // Goes through defaults() rather than DEFAULTS so coreServerURL reflects configuration.
        // With branovia.core-server-url unset, coreServerURL has no default and this returns null.
        return defaults().get(key);
    }

    @Transactional
    public SProperty create(SettingsKeys key, String value) {
        // No existing row is looked for first; a second create for the same key breaks the unique
        // column and is rejected by the database.
        SProperty property = new SProperty(key.name(), value);
        entityManager.persist(property);
        return property;
    }

    @Transactional
    public SProperty update(SProperty property) {
        // merge returns the managed instance; if the argument was detached it stays detached, so
        // callers should keep the returned object.
        return entityManager.merge(property);
    }

    /**
     * All settings: the stored values, and the default values of the keys that have no row.
     */
    @Transactional(readOnly = true)
    public SystemSettings getSProperties() {
        // Starts from a fresh copy of the defaults, so stored rows overwrite entries without
        // touching DEFAULTS.
        Map<SettingsKeys, String> values = defaults();
        for (SProperty property : entityManager.createQuery("select p from SProperty p", SProperty.class)
                .getResultList()) {
            // Rows whose key no longer names a constant map to null and are skipped instead of
            // failing the whole read.
            SettingsKeys key = toKey(property.getKey());
            if (key != null) {
                // A stored null still overrides the default, as an empty string. For example, a
                // mailSmtpPort row with a null value yields "" rather than "25".
                values.put(key, property.getValue() == null ? "" : property.getValue());
            }
        }
        return SystemSettings.createFromMap(values);
    }

    private Map<SettingsKeys, String> defaults() {
        // The EnumMap constructor that takes a general Map needs at least one entry to learn the
        // key type; DEFAULTS always has entries, so the copy succeeds.
        Map<SettingsKeys, String> defaults = new EnumMap<SettingsKeys, String>(DEFAULTS);
        // The ":"-default in @Value makes an unset property an empty string, so the URL is added
        // only when something is configured.
        if (!coreServerUrl.isEmpty()) {
            defaults.put(SettingsKeys.coreServerURL, coreServerUrl);
        }
        return defaults;
    }

    private static SettingsKeys toKey(String name) {
        try {
            // valueOf throws IllegalArgumentException for a name that is not a constant; that case
            // becomes null here.
            return SettingsKeys.valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}

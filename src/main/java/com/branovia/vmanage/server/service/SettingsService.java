/*
 * Persists system settings, audits them and builds the execution server configuration from them.
 * saveSettingProperties walks each submitted key, normalizes the value (email lists normalized,
 * secret values encrypted or kept), validates it, updates or creates the stored property, and
 * builds one audit entry listing the changes before publishing a SettingsChangedEvent. It runs in
 * one transaction, so a rejected value throws a runtime exception and rolls the save back without
 * logging or publishing. configureCoreServer copies selected settings into an EsConfig and passes
 * it to the execution server service. Stored secrets are encrypted through SecureStringService,
 * and getDecryptedData reads them back.
 */
package com.branovia.vmanage.server.service;

import com.google.common.base.Strings;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.localization.services.Messages;
import com.branovia.es.EsConfig;
import com.branovia.es.EsSystemSettings;
import com.branovia.es.ExecutionServerService;
import com.branovia.es.contraints.ResourcesTypes;
import com.branovia.es.utils.EsModelHelper;
import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.management.settings.entities.SProperty;
import com.branovia.model.shared.LogLevel;
import com.branovia.model.shared.SettingsKeys;
import com.branovia.model.shared.SystemSettings;
import com.branovia.utils.EmailValidatorUtils;
import com.branovia.vmanage.server.events.SettingsChangedEvent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SettingsService {

    private static final String COMMA = ", ";

    /**
     * A submitted value equal to this placeholder keeps the stored secret instead of replacing it.
     */
    private static final String MOCK_PASSWORD = "          ";

    /**
     * Changes to these keys are audited by display name only, without their old or new values.
     */
    private static final Set<SettingsKeys> SECRET_KEYS = new HashSet<SettingsKeys>();

    @Autowired
    private ApplicationEventPublisher eventPublisher;

    @Autowired
    private ExecutionServerService esService;

    @Autowired
    private LogService logService;

    /**
     * Optional bean; when absent, a session timeout change is stored but not applied to sessions.
     */
    @Autowired(required = false)
    private AppSessionListener sessionListener;

    /**
     * Persistence-level settings service; it has the same simple name as this class, so it is
     * fully qualified.
     */
    @Autowired
    private com.branovia.management.settings.services.SettingsService newSettingsService;

    @Autowired
    private EsModelHelper esModelHelper;

    @Autowired
    private EmailValidatorUtils emailValidatorUtils;
    
    @Autowired
    private SecureStringService secureStringService;
    
    @Autowired
    private AuthorizationService authorizationService;

    static {
        SECRET_KEYS.add(SettingsKeys.mailPassword);
        SECRET_KEYS.add(SettingsKeys.zipEncryptionPassword);
    }

    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_SETTINGS')")
    public void saveSettingProperties(SystemSettings properties) {
        StringBuilder logMessage = new StringBuilder();
        Map<SettingsKeys, String> map = properties.map();
        int changedPropertiesCount = 0;
        for (Map.Entry<SettingsKeys, String> entry : map.entrySet()) {
            SettingsKeys key = entry.getKey();
            SProperty sProperty = newSettingsService.getPropertyByKey(key);
            String newValue = entry.getValue();
            String oldValue = null;

            // Normalization runs before validation, so the email check sees the normalized list,
            // and it never returns null, which the equals calls below rely on.
            newValue = normalizeSettingsPropertyValue(key, newValue, sProperty);

            if (!isNewValueValid(key, newValue)) {
                throw new IllegalArgumentException(String.format(
                        "System settings '%s' value is invalid (%s)", key.name(), newValue));
            }
            
            boolean changed;
            if (sProperty != null) {
                oldValue = sProperty.getValue();
                // For an existing property, a null old value or any difference counts as a change.
                changed = oldValue == null || !oldValue.equals(newValue);
                sProperty.setValue(newValue);
                newSettingsService.update(sProperty);
            } else {
                String defaultValue = newSettingsService.getDefaultPropertyValue(key);
                // For a new property, a change means a difference from the default; saving the
                // default value creates the property but is not counted or logged.
                changed = !newValue.equals(defaultValue);
                newSettingsService.create(key, newValue);
            }

            if (changed) {
                // zipPasswordChangedTime changes are neither counted nor listed in the audit text.
                if (!SettingsKeys.zipPasswordChangedTime.equals(key)) {
                    changedPropertiesCount++;
                }
                if (logMessage.length() > 0) {
                    logMessage.append(COMMA);
                }
                if (!SECRET_KEYS.contains(key)) {
                    if (!SettingsKeys.zipPasswordChangedTime.equals(key)) {
                        // A null old value, which includes every newly created property, gives the
                        // "set" message; otherwise old and new values are both logged, and
                        // underscores in display names become spaces.
                        if (oldValue == null) {
                            logMessage.append(Messages.message("system.setting.set", 
                                    new String[] {key.getDisplayName().replaceAll("_", " "), newValue}));
                        } else {
                            logMessage.append(Messages.message("system.setting.changed", 
                                    new String[] {key.getDisplayName().replaceAll("_", " "), oldValue, newValue}));
                        }
                    }
                } else {
                    logMessage.append(Messages.message("system.setting.changed.secret.value", new String[] {key.getDisplayName().replaceAll("_", " ")}));
                }
            }

            // The listener runs whenever the session timeout key is submitted, changed or not.
            if (SettingsKeys.sessionTimeout == key && null != sessionListener) {
                sessionListener.updateSessionTimeout();
            }
        }
        // The audit entry is written even when no property changed, with a count of 0.
        logService.log(
                LogLevel.AUDIT,
                Messages.message("system.settings.changed", new String[] {""+changedPropertiesCount}),
                logMessage.toString(), 
                authorizationService.readLoggedInUser());
        
        eventPublisher.publishEvent(new SettingsChangedEvent(this, properties));
    }

    @Transactional(readOnly = true)
    public SystemSettings getSProperties() {
        return newSettingsService.getSProperties();
    }

    /**
     * Email lists are normalized, and the three secret-like keys are encrypted or kept via the
     * placeholder; a null result for any key is rejected with the key name.
     */
    private String normalizeSettingsPropertyValue(SettingsKeys key, String newValue, SProperty storedValue) {
        String ans;
        
        switch (key) {
		case mailLogEmail: 
			ans = emailValidatorUtils.normalizeRawEmails(newValue);
			break;
		case zipEncryptionPassword:
		case mailPassword:
        case snmp_community_name:
			ans = getStoredOrEncryptData(newValue, storedValue);
			break;
        default:
			ans = newValue;
			break;
		}
        
        if (ans == null) {
            throw new IllegalArgumentException("No value was received for key " + key);
        } else {
            return ans;
        }
    }
    
    /**
     * Only mailLogEmail is validated; every other key passes.
     */
    private boolean isNewValueValid(SettingsKeys key,
            String newValue) {
        boolean ans = true;
        if (key == SettingsKeys.mailLogEmail) {
            ans  = emailValidatorUtils.isListValid(newValue);
        }
        
        return ans;
    }

    public void configureCoreServer(SystemSettings settings) {
        EsConfig config = new EsConfig();
        EsSystemSettings systemSettings = new EsSystemSettings();
        systemSettings.setConsumerSize(settings.getCsConsumerSize());
        systemSettings.setConcurrentOperationsPerHost(settings.getCsConcurrentOpsPerHost());

        // The constraints map is created only when at least one constraint is present, so an
        // EsSystemSettings without constraints keeps its own default.
        Map<ResourcesTypes, Integer> constraints = null;
        if (settings.getVhostConstraint() != null) {
            constraints = ensureNotNull(constraints);
            constraints.put(
                    new ResourcesTypes.ResourceTypesImpl("constraint.host.concurrent"),
                    settings.getVhostConstraint());
        }
        if (settings.getHeavyLoadConstraint() != null) {
            constraints = ensureNotNull(constraints);
            constraints
                    .put(new ResourcesTypes.ResourceTypesImpl(
                            "constraint.heavy-operations.concurrent"), settings
                            .getHeavyLoadConstraint());
        }
        if (settings.getConcurrentWebConnectionsConstraint() != null) {
            constraints = ensureNotNull(constraints);
            constraints
                    .put(new ResourcesTypes.ResourceTypesImpl(
                            "constraint.protocol.web.concurrent-communications"),
                            settings.getConcurrentWebConnectionsConstraint());
        }

        if (settings.getVmsUpdateInterval() != null) {
            systemSettings.setPeriodicStatusPollingInSecs(settings.getVmsUpdateInterval());
        }
        if (settings.getVmsDisconnectionTimeMinutes() != null) {
            // Minutes become milliseconds, e.g. 5 gives 5 × 60 × 1000 = 300000; the long factors
            // keep the product from overflowing int.
            systemSettings.setDisconnectedTimeMs(settings.getVmsDisconnectionTimeMinutes() * 60L * 1000L);
        }

        if (constraints != null) {
            systemSettings.setConstraints(constraints);
        }

        if (settings.getCoreServerURL() != null) {
            systemSettings.setCoreServerUrl(settings.getCoreServerURL());
        }

        systemSettings.setVlinkInstallCommandArgs(settings.getInstallVlinkCommandArgs());

        systemSettings.setConnectorCommunication(esModelHelper.convert(settings
                .getConnectorCommunication()));
        // Null or empty connector paths are not copied.
        if (!Strings.isNullOrEmpty(settings.getStandaloneLinuxConnectorPath())) {
           systemSettings.setStandaloneLinuxConnectorPath( settings
                  .getStandaloneLinuxConnectorPath());
        }
        if( !Strings.isNullOrEmpty(settings.getStandaloneWindowsConnectorPath())) {
           systemSettings.setStandaloneWindowsConnectorPath(settings
                   .getStandaloneWindowsConnectorPath());
        }

        systemSettings.setDiscoveryContent(settings.getDiscoveryContent());
        systemSettings.setDiscoveryVersion(settings.getDiscoveryVersion());

        config.setSystemSettings(systemSettings);
        esService.configure(config);
    }

    /**
     * If there is "new" value, then it gets its security encrypted.
     * If still there is the mock value, then the old value is stored.
     */
    private String getStoredOrEncryptData(String newValue,
            SProperty storedValue) {
        // The placeholder branch reads the stored property, so it expects one to exist for the
        // key.
        String ans;
        if (MOCK_PASSWORD.equals(newValue)) {
            ans = storedValue.getValue();
        } else {
            ans = secureStringService.secure(newValue).toString();
        }
        return ans;
    }

    /**
     * Creates the map on first use; callers must reassign the result, since a null argument cannot
     * be filled in place.
     */
    private Map<ResourcesTypes, Integer> ensureNotNull(
            Map<ResourcesTypes, Integer> constraints) {
        if (constraints != null) {
            return constraints;
        } else {
            return new HashMap<ResourcesTypes, Integer>();
        }
    }

    public String getDecryptedData(String encryptedData) {
        // The stored string is wrapped as a SecureString so SecureStringService can return the
        // plain text.
        SecureString secureString = new SecureString(encryptedData);
        return secureStringService.read(secureString);
    }

}

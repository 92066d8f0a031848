/*
 * Collects published server events and turns log entries into e-mail alerts on a fixed schedule.
 * onApplicationEvent only enqueues events, and handleEventQueue drains the queue on the scheduler
 * thread. As a result, the alert settings fields are written only from that scheduled path. The
 * first scheduled run loads the stored settings before it handles any event, and each later
 * SettingsChangedEvent updates the permitted levels, the enabled flag and the recipients in place.
 * A log entry can produce a system alert to the global list and, for agent task entries, a
 * separate alert to that agent's own list.
 */
package com.branovia.vmanage.server.service;

import com.branovia.core.agents.entities.Agent;
import com.branovia.core.agents.entities.Tool;
import com.branovia.core.agents.services.ToolService;
import com.branovia.core.localization.services.Messages;
import com.branovia.management.agentalerts.entities.AgentEmailAlert;
import com.branovia.management.agentalerts.services.AgentEmailAlertService;
import com.branovia.model.AgentTaskLogEntry;
import com.branovia.model.LogEntry;
import com.branovia.model.shared.AlertOption;
import com.branovia.model.shared.ConnectionStatus;
import com.branovia.model.shared.LogLevel;
import com.branovia.model.shared.SettingsKeys;
import com.branovia.model.shared.SystemSettings;
import com.branovia.utils.EmailValidatorUtils;
import com.branovia.vmanage.server.events.BaseServerEvent;
import com.branovia.vmanage.server.events.LogCreatedEvent;
import com.branovia.vmanage.server.events.SettingsChangedEvent;
import com.branovia.vmanage.server.utils.LoggingUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationListener;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class EmailAlertsManager implements ApplicationListener<BaseServerEvent> {

    private static Logger log = LoggerFactory.getLogger(EmailAlertsManager.class);

    /**
     * Created without a capacity, so it is bounded only at Integer.MAX_VALUE, and offer fails only
     * at that bound.
     */
    private final BlockingQueue<BaseServerEvent> queue = new LinkedBlockingQueue<>();

    @Autowired
    private MailManager mailManager;

    @Autowired
    private SettingsService settingsService;

    /**
     * Optional bean. When it is absent, testEmail returns ERROR before building any message.
     */
    @Autowired(required = false)
    @Qualifier("templateLogAlertMessage")
    private SimpleMailMessage templateActivationMessage;

    @Autowired
    private EmailValidatorUtils emailValidatorUtils;

    @Autowired
    private ToolService toolService;

    @Autowired
    private AgentEmailAlertService agentEmailAlertService;

    /**
     * Levels whose entries are mailed to emailsList. It stays empty until a settings option for a
     * level is EMAIL.
     */
    private final Set<LogLevel> permittedLogs = new HashSet<>();

    /**
     * Global recipients. It stays null until settings contain a valid mailLogEmail list, and null
     * turns off system alerts without changing enabled.
     */
    private String[] emailsList;

    /**
     * Null means settings have not been loaded yet. handleLogEvent calls get on it and relies on
     * the first scheduled run having created it.
     */
    private AtomicBoolean enabled = null;

    @Scheduled(fixedDelay = 10_000L)
    public void handleEventQueue() {
        try {
            // The flag is created as false before configure runs, so configure can set it, and a
            // missing mailLogEnabled key leaves alerts off.
            if (enabled == null) {
                enabled = new AtomicBoolean(false);
                configure(settingsService.getSProperties());
            }
            // Loops until poll returns null, so events that arrive while the loop runs are handled
            // in the same run. Event types other than the two below are dropped.
            for (; ; ) {
                BaseServerEvent event = queue.poll();
                if (event == null) {
                    // all events handled, let's ask for more
                    break;
                } else {
                    // The only two event types which are handled at the moment
                    if (event instanceof LogCreatedEvent) {
                        handleLogEvent((LogCreatedEvent) event);
                    } else if (event instanceof SettingsChangedEvent) {
                        handleSettingsEvent((SettingsChangedEvent) event);
                    }
                }
            }
        } catch (Exception e) {
            log.error("Error while handling event queue", e);
            // Rethrows after logging. Events still in the queue stay there for a later run.
            throw e;
        }
    }

    @Override
    public void onApplicationEvent(BaseServerEvent event) {
        boolean successfully = queue.offer(event);
        if (!successfully) {
            log.warn("Failed to add event to E-mail alerts service. Event Queue is full.");
        }
    }

    /**
     * Sends the localized test text right away to the given list, independent of enabled and the
     * stored recipients. It returns ERROR when the template is missing, the list is empty or
     * invalid, or sending throws.
     */
    public ConnectionStatus testEmail(String emailsList) {
        if (this.templateActivationMessage == null) {
            return ConnectionStatus.ERROR;
        }

        String[] emails;
        if ((emails = convertRawEmailsToNormalizedArray(emailsList)).length == 0) {
            return ConnectionStatus.ERROR;
        }

        try {
            SimpleMailMessage message = createMessage(emails, Messages.message("service_branovia_test_email"));
            mailManager.send(message);
        } catch (Exception e) {
            return ConnectionStatus.ERROR;
        }
        return ConnectionStatus.OK;
    }

    private void handleLogEvent(final LogCreatedEvent event) {
        // main flow for system log alerts
        LogEntry logEntry = event.getLogEntry();

        // A system alert needs all three conditions. For example, a WARN entry with the warning
        // option set to EMAIL and a valid global list is mailed to that list.
        if (enabled.get() && emailsList != null && permittedLogs.contains(logEntry.getLevel())) {
            sendEmailAlert(emailsList, LoggingUtils.toMultipleLineString(logEntry));
        }

        // flow for agent alerts
        if (enabled.get() && logEntry instanceof AgentTaskLogEntry) {
            AgentTaskLogEntry agentTaskLogEntry = (AgentTaskLogEntry) logEntry;
            Agent agent = agentTaskLogEntry.getAgent();

            // skip entries without an agent
            if (agent == null) {
                return;
            }

            // The tool is found by the agent's name, and its id selects the per-agent alert
            // settings.
            Tool tool = toolService.readByNameAndVerifyExistenceNotSecured(agent.getName());
            AgentEmailAlert agentEmailAlert = agentEmailAlertService.readByToolId(tool.getId());

            // Agent alerts need a stored record that is enabled and has a non-empty list.
            if (agentEmailAlert == null || !agentEmailAlert.isEnabled() || agentEmailAlert.getEmailList() == null || agentEmailAlert.getEmailList().isEmpty()) {
                return;
            }

            boolean isLogLevelValid = isLogLevelValidForAgentEmailAlert(agentTaskLogEntry.getLevel(), agentEmailAlert);
            if (isLogLevelValid) {
                String[] emails;
                // An invalid agent list yields an empty array. Unlike the global list, that case
                // is logged as an error and nothing is sent.
                if ((emails = convertRawEmailsToNormalizedArray(agentEmailAlert.getEmailList())).length == 0) {
                    log.error("Failed to send email alert, the list is not in the right format");
                    return;
                }
                sendEmailAlert(emails, LoggingUtils.toMultipleLineString(logEntry));
            }
        }
    }

    /**
     * Send failures are logged and not rethrown, so one failed alert does not stop the rest of the
     * queue from being handled.
     */
    private void sendEmailAlert(String[] emailsList,String text) {
        SimpleMailMessage message = createMessage(emailsList, text);
        try {
            mailManager.send(message);
        } catch (Exception e) {
            log.error("Failed to send email alert", e);
        }
    }

    /**
     * Maps each level to the matching agent flag. Any level other than these four never triggers
     * an agent alert.
     */
    private boolean isLogLevelValidForAgentEmailAlert(LogLevel logLevel, AgentEmailAlert agentEmailAlert) {
        boolean isLogLevelValid;
        switch (logLevel) {
            case INFO:
                isLogLevelValid = agentEmailAlert.isInfoEnabled();
                break;
            case AUDIT:
                isLogLevelValid = agentEmailAlert.isAuditEnabled();
                break;
            case ERROR:
                isLogLevelValid = agentEmailAlert.isErrorEnabled();
                break;
            case WARN:
                isLogLevelValid = agentEmailAlert.isWarningEnabled();
                break;
            default:
                isLogLevelValid = false;
                break;
        }
        return isLogLevelValid;
    }

    private void handleSettingsEvent(final SettingsChangedEvent event) {
        SystemSettings properties = event.getChangedProperties();
        if (properties != null) {
            configure(properties);
        }
    }

    /**
     * Only keys present in the map are applied, so a partial change keeps everything else. For
     * example, a change holding only mailLogEmail replaces the recipients but keeps enabled and
     * the permitted levels.
     */
    private void configure(final SystemSettings sProperties) {
        Map<SettingsKeys, String> map = sProperties.map();

        // permitted logs
        if (map.containsKey(SettingsKeys.audit_log_alert_option)) {
            updatePermittedAlerts(sProperties.getAuditLogAlertOption(), LogLevel.AUDIT);
        }
        if (map.containsKey(SettingsKeys.info_log_alert_option)) {
            updatePermittedAlerts(sProperties.getInfoLogAlertOption(), LogLevel.INFO);
        }
        if (map.containsKey(SettingsKeys.warning_log_alert_option)) {
            updatePermittedAlerts(sProperties.getWarningLogAlertOption(), LogLevel.WARN);
        }
        if (map.containsKey(SettingsKeys.error_log_alert_option)) {
            updatePermittedAlerts(sProperties.getErrorLogAlertOption(), LogLevel.ERROR);
        }

        // enabled log alerts
        if (map.containsKey(SettingsKeys.mailLogEnabled)) {
            enabled.set(sProperties.getMailLogEnabled());
        }

        // log emails list
        if (map.containsKey(SettingsKeys.mailLogEmail)) {
            String[] emails;

            emails = convertRawEmailsToNormalizedArray(sProperties.getRawLogEmailsList());

            // An empty or invalid list is stored as null rather than as an empty array.
            emailsList = emails.length == 0 ? null : emails;
        }
    }

    /**
     * Validation covers the whole normalized list, so one invalid address yields an empty array
     * rather than a partial list.
     */
    private String[] convertRawEmailsToNormalizedArray(String rawLogEmailsList) {
        String normalizedEmailsList = emailValidatorUtils.normalizeRawEmails(rawLogEmailsList);

        if (!emailValidatorUtils.isListValid(normalizedEmailsList)) {
            return new String[]{};
        }

        return emailValidatorUtils.convertEmailsToArray(normalizedEmailsList);
    }

    private SimpleMailMessage createMessage(String[] emailsList, String text) {
        // Each message is a copy of the template, so setting the recipients and text never changes
        // the shared template.
        SimpleMailMessage message = new SimpleMailMessage(templateActivationMessage);
        message.setTo(emailsList);
        message.setText(text);
        return message;
    }

    /**
     * A null option leaves the level unchanged. EMAIL adds the level, and any other option removes
     * it.
     */
    private void updatePermittedAlerts(AlertOption value, LogLevel logLevel) {
        if (value == null) {
            return;
        }
        if (AlertOption.EMAIL.equals(value)) {
            permittedLogs.add(logLevel);
        } else {
            permittedLogs.remove(logLevel);
        }
    }
}

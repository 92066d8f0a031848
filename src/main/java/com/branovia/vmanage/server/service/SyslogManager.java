/*
 * Forwards server log entries to a syslog destination through a dedicated log4j2 logger whose
 * appender is a ConfigurableSyslogAppender. Settings-change events update the enabled flag and,
 * while enabled, point the appender at the configured host and port. Log-created events are turned
 * into one line each and logged when enabled. The flag is loaded lazily from stored settings on
 * first use. testSyslog briefly repoints the appender, logs a test message and restores the
 * previous target.
 */
package com.branovia.vmanage.server.service;

import com.google.common.base.Strings;
import com.branovia.config.log4j2.ConfigurableSyslogAppender;
import com.branovia.core.localization.services.Messages;
import com.branovia.model.LogEntry;
import com.branovia.model.shared.ConnectionStatus;
import com.branovia.model.shared.SettingsKeys;
import com.branovia.model.shared.SystemSettings;
import com.branovia.vmanage.server.events.BaseServerEvent;
import com.branovia.vmanage.server.events.LogCreatedEvent;
import com.branovia.vmanage.server.events.SettingsChangedEvent;
import com.branovia.vmanage.server.utils.LoggingUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Service;

/**
 * Incoming SyslogManager listens for log events. If syslog is enabled, SyslogManager sends the details of the log event
 * to the configured SYSLOG listener.
 */
@Service
public class SyslogManager implements ApplicationListener<BaseServerEvent> {

	/**
	 * Null until the first settings change that contains syslogEnabled, or the first log entry. It
	 * is created only under the object lock in setEnabled.
	 */
	private AtomicBoolean enabled;
	private static final Logger syslogLogger = LogManager.getLogger("syslogLogger");

	private final Logger logger = LogManager.getLogger(getClass());
	
	@Autowired
	private SettingsService settingsService;

	@Override
	public void onApplicationEvent(BaseServerEvent event) {
		if (event instanceof SettingsChangedEvent) {
			refreshSettings(((SettingsChangedEvent) event).getChangedProperties());	
		} else if (event instanceof LogCreatedEvent) {
			logToSyslog(((LogCreatedEvent) event).getLogEntry());
		}
	}

    /**
     * Looks up the appender by name in the current log4j2 configuration. Any exception while
     * repointing or logging yields ERROR instead of propagating.
     */
    public ConnectionStatus testSyslog(String ip, Integer port) {
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        Configuration config = context.getConfiguration();
        LoggerConfig loggerConfig = config.getLoggerConfig(syslogLogger.getName());
        ConfigurableSyslogAppender syslogAppender = (ConfigurableSyslogAppender) loggerConfig.getAppenders()
                .get("branovia_syslog_appender_delegate");

        ConnectionStatus result = ConnectionStatus.OK;

        // lock so that concurrent tests don't interfere with each other's backup and restore
        synchronized (syslogAppender) {
            syslogAppender.backup();
            try {
                configure(syslogAppender, ip, port);
                syslogLogger.info(Messages.message("service_test_syslog_message"));
            }
            catch (Exception e) {
                result = ConnectionStatus.ERROR;
            }
            finally {
                //restore original statuses
                syslogAppender.restore();
            }
        }

        return result;

    }

	/**
	 * A null or empty line is skipped. Logging errors are caught so the publishing thread is not
	 * disrupted.
	 */
	private void logToSyslog(LogEntry logEntry) {
		if (!getEnabled()) {
			return;
		}
		String logNote = LoggingUtils.toSingleLineString(logEntry);
		if (!Strings.isNullOrEmpty(logNote)) {
			try {
				syslogLogger.info(logNote);
			} catch (Exception e) {
				logger.error("Syslog logging failed", e);
			}
		}
	}

	/**
	 * Enablement changes only when its key is present. While enabled, the IP and port from these
	 * settings are applied, and updateLoggers makes the live loggers pick up the change.
	 */
	private synchronized void refreshSettings(SystemSettings settings) {
		if (settings.map().containsKey(SettingsKeys.syslogEnabled)) {
			setEnabled(settings.getSyslogEnabled());
		}
        if (enabled != null && enabled.get()) {
            LoggerContext context = (LoggerContext) LogManager.getContext(false);
            Configuration config = context.getConfiguration();
            LoggerConfig loggerConfig = config.getLoggerConfig(syslogLogger.getName());
            ConfigurableSyslogAppender syslogAppender = (ConfigurableSyslogAppender) loggerConfig.getAppenders()
                    .get("branovia_syslog_appender_delegate");
            configure(syslogAppender, settings.getSyslogIp(), settings.getSyslogPort());
            context.updateLoggers();
		}
	}

    /**
     * Only when IP, port and appender are all non-null; otherwise the current host is kept, as
     * with a partial settings object.
     */
    private void configure(ConfigurableSyslogAppender syslogAppender, String ip, Integer port) {
        if (ip != null && port != null && syslogAppender != null) {
            syslogAppender.setHost(ip, port);
        }
    }

	/**
	 * On first use, the full stored settings go through refreshSettings. This sets the flag from
	 * syslogEnabled and applies the stored host.
	 */
	private synchronized boolean getEnabled() {
		if (null != enabled) {
			return enabled.get();
		}
		// this will initialize it only if it's not already set
		refreshSettings(settingsService.getSProperties());
		return enabled.get();
	}

	private synchronized void setEnabled(boolean isEnabled) {
		if (null == enabled) {
			enabled = new AtomicBoolean(isEnabled);
		} else {
			enabled.set(isEnabled);
		}
	}

}

/*
 * Extends the stock XML configuration: once the XML file has been parsed, it creates and starts a
 * ConfigurableSyslogAppender named branovia_syslog_appender_delegate. It then adds a logger named
 * syslogLogger that writes to that appender. That appender forwards nothing until a host is set on
 * it.
 */
package com.branovia.config.log4j2;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.xml.XmlConfiguration;

public class BranoviaXmlConfiguration extends XmlConfiguration {
    public BranoviaXmlConfiguration(LoggerContext loggerContext, ConfigurationSource configSource) {
        super(loggerContext, configSource);
    }

    @Override
    protected void doConfigure() {
        // Normal XML parsing runs first, and the appender and logger below are added on top of
        // whatever the file declared.
        super.doConfigure();

        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        Configuration config = ctx.getConfiguration();

        Appender syslogAppender = ConfigurableSyslogAppender
                .createAppender("branovia_syslog_appender_delegate", config);
        syslogAppender.start();
        addAppender(syslogAppender);

        AppenderRef ref = AppenderRef.createAppenderRef("branovia_syslog_appender_delegate", null, null);
        // Arguments in order: additivity "false", so syslogLogger events never reach the root
        // logger's appenders. Then level INFO, the logger name, and location capture "true".
        LoggerConfig loggerConfig = LoggerConfig.createLogger("false", Level.INFO, "syslogLogger", "true",
                new AppenderRef[]{ref}, null, config, null);
        loggerConfig.addAppender(syslogAppender, null, null);

        addLogger("syslogLogger", loggerConfig);
    }
}

/*
 * A plugin appender that passes each event to a replaceable inner SyslogAppender, which sends over
 * UDP with facility USER and a fixed pattern layout. Until setHost is called the delegate is null
 * and events are dropped. setHost builds a new delegate for the given host and port. backup
 * remembers the current delegate and restore swaps it back, so a caller can call backup, then
 * setHost, then restore to send to another host for a while.
 */
package com.branovia.config.log4j2;

import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.appender.SyslogAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginConfiguration;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.core.net.Facility;
import org.apache.logging.log4j.core.net.Protocol;

@Plugin(name = "ConfigurableSyslogAppender", category = "Core", elementType = "appender", printObject = true)
public final class ConfigurableSyslogAppender extends AbstractAppender {
    /**
     * Fields in order: thread name, milliseconds since start padded to 5, level left-aligned to 5,
     * a timestamp padded to 21, the last two segments of the logger name, the MDC value "context",
     * then the message and a newline.
     */
    private static final String PATTERN = "%t %5r %-5p %-21d{yyyyMMdd [HH]mm:ss,SSS} %c{2} %X{context} %m %n";

    private Appender syslogAppender = null;
    private Appender backupSyslogAppender = null;
    private Configuration config;

    private ConfigurableSyslogAppender(final String name, final Configuration config) {
        // No filter and no layout of its own, with ignoreExceptions false; formatting is left
        // entirely to the delegate's layout.
        super(name, null, null, false, null);
        this.config = config;
    }

    @PluginFactory
    public static ConfigurableSyslogAppender createAppender(
            @PluginAttribute("name") String name,
            @PluginConfiguration final Configuration config) {

        // A missing name logs an error and returns null instead of an appender, so a caller that
        // starts the result must have passed a name.
        if (name == null) {
            LOGGER.error("No name provided for ConfigurableSyslogAppender");
            return null;
        }

        return new ConfigurableSyslogAppender(name, config);
    }

    @Override
    public void append(LogEvent logEvent) {
        // Events that arrive before the first setHost, or after a restore with no saved backup,
        // are silently discarded.
        if (syslogAppender != null) {
            syslogAppender.append(logEvent);
        }
    }

    public void setHost(String hostname, int port) {
        PatternLayout layout = PatternLayout.newBuilder()
                .withConfiguration(config).withPattern(PATTERN).build();

        if (syslogAppender != null && syslogAppender != backupSyslogAppender) { // restore() brings the backup back
            syslogAppender.stop();
        }
        // Each call builds a fresh delegate with a freshly built layout, always under the same
        // inner name.
        syslogAppender = SyslogAppender.newSyslogAppenderBuilder()
                .setName("branovia_syslog_appender").setFacility(Facility.USER).withProtocol(Protocol.UDP)
                .withHost(hostname).withPort(port).setName("branovia_syslog_appender").setConfiguration(config).setLayout((Layout) layout)
                .build();
    }

    /**
     * Keeps a reference to the current delegate, not a copy; a later setHost leaves it running.
     */
    public void backup() {
        backupSyslogAppender = syslogAppender;
    }

    /**
     * Stops the current delegate unless it is the saved one and reinstates the saved one, then
     * clears the backup so a second restore leaves no delegate.
     */
    public void restore() {
        // Trace: setHost(A); backup(); setHost(B) leaves A unstopped and makes B active. restore()
        // then stops B, makes A active again and clears the backup.
        if (syslogAppender != null && syslogAppender != backupSyslogAppender) {
            syslogAppender.stop();
        }
        syslogAppender = backupSyslogAppender;
        backupSyslogAppender = null;
    }

}

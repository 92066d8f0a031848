/*
 * Spring application event that carries the log entry just stored to its listeners.
 */
package com.branovia.vmanage.server.events;

import com.branovia.model.LogEntry;

/**
 * Published after a log entry was stored.
 */
public class LogCreatedEvent extends BaseServerEvent {

    private static final long serialVersionUID = 1L;

    /**
     * Marked transient, so a deserialized copy of this event returns null from getLogEntry.
     */
    private final transient LogEntry logEntry;

    public LogCreatedEvent(Object source, LogEntry logEntry) {
        super(source);
        this.logEntry = logEntry;
    }

    public LogEntry getLogEntry() {
        return logEntry;
    }
}

package com.branovia.vmanage.server.utils;

import com.branovia.model.LogEntry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Text forms of a log entry for the alert channels: one line for syslog, one field per line for
 * e-mail.
 */
public final class LoggingUtils {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss Z";

    private LoggingUtils() {
    }

    /**
     * The entry's fields on one line, for example
     * "Level: AUDIT; Date: 2024-01-01 10:00:00 +0000; User: admin; Message: ...". Line breaks inside
     * the fields become spaces; empty fields are left out. Empty for null.
     */
    public static String toSingleLineString(LogEntry logEntry) {
        List<String> fields = fields(logEntry);
        List<String> lines = new ArrayList<String>(fields.size());
        for (String field : fields) {
            lines.add(field.replaceAll("\\s*[\\r\\n]+\\s*", " ").trim());
        }
        return String.join("; ", lines);
    }

    /**
     * The entry's fields one per line; empty fields are left out. Empty for null.
     */
    public static String toMultipleLineString(LogEntry logEntry) {
        return String.join("\n", fields(logEntry));
    }

    private static List<String> fields(LogEntry logEntry) {
        List<String> fields = new ArrayList<String>();
        if (logEntry == null) {
            return fields;
        }
        add(fields, "Level", logEntry.getLevel() == null ? null : logEntry.getLevel().name());
        add(fields, "Date", format(logEntry.getTimestamp() != null ? logEntry.getTimestamp() : logEntry.getCreateDate()));
        add(fields, "Server", logEntry.getVmName());
        add(fields, "User", logEntry.getUser());
        add(fields, "Message", logEntry.getMessage());
        add(fields, "Details", logEntry.getDetails());
        return fields;
    }

    private static void add(List<String> fields, String name, String value) {
        if (value != null && !value.trim().isEmpty()) {
            fields.add(name + ": " + value);
        }
    }

    private static String format(Date date) {
        return date == null ? null : new SimpleDateFormat(DATE_FORMAT).format(date);
    }
}

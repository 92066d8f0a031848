package com.branovia.es;

/**
 * The level of an event the execution server reports.
 */
public enum LogLevel {
    /**
     * The constants are declared from Info to Fatal. compareTo and ordinal follow this order.
     */
    Info,
    Warn,
    Error,
    Fatal
}

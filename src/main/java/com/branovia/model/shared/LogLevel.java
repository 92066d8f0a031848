/*
 * Four log levels, with AUDIT kept as a level of its own.
 */
package com.branovia.model.shared;

public enum LogLevel {
    INFO,
    WARN,
    ERROR,
    AUDIT
}

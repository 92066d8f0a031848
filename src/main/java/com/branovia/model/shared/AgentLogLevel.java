/*
 * Lists agent log levels from least to most severe.
 */
package com.branovia.model.shared;

public enum AgentLogLevel {
    DEBUG,
    INFO,
    WARN,
    ERROR
}

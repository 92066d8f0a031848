/*
 * Declares an agent status with ALERTED as its only value.
 */
package com.branovia.model.shared;

public enum AgentStatus {
    ALERTED
}

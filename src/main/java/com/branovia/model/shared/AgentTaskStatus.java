/*
 * Lists the two overall states of an agent task.
 */
package com.branovia.model.shared;

public enum AgentTaskStatus {
    NONE,
    IN_PROGRESS
}

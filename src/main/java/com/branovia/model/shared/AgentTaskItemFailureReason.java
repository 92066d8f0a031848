package com.branovia.model.shared;

/**
 * Why an agent task item failed. No reason is named by the code yet.
 */
public enum AgentTaskItemFailureReason {
}

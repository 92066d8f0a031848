/*
 * Immutable pairing of one item status with the number of agent task items in it; both fields are
 * final and set only by the constructor.
 */
package com.branovia.model;

import com.branovia.model.shared.AgentTaskItemStatus;

/**
 * How many items of an agent task are in one status.
 */
public class AgentTaskStatusCounter {

    private final AgentTaskItemStatus agentTaskItemStatus;

    private final long counter;

    public AgentTaskStatusCounter(AgentTaskItemStatus agentTaskItemStatus, long counter) {
        this.agentTaskItemStatus = agentTaskItemStatus;
        this.counter = counter;
    }

    public AgentTaskItemStatus getAgentTaskItemStatus() {
        return agentTaskItemStatus;
    }

    public long getCounter() {
        return counter;
    }
}

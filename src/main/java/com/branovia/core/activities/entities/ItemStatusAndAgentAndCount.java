package com.branovia.core.activities.entities;

import com.branovia.core.agents.entities.Agent;
import com.branovia.model.shared.AgentTaskItemStatus;

/**
 * The number of agent task items of one server in one status for one agent (null for items
 * without an agent).
 */
public class ItemStatusAndAgentAndCount {

    private final AgentTaskItemStatus status;

    private final Agent agent;

    private final long count;

    /**
     * All fields are final, so a count cannot change once built. The count is a long, as it comes
     * from a count query.
     */
    public ItemStatusAndAgentAndCount(AgentTaskItemStatus status, Agent agent, long count) {
        this.status = status;
        this.agent = agent;
        this.count = count;
    }

    public AgentTaskItemStatus getStatus() {
        return status;
    }

    public Agent getAgent() {
        return agent;
    }

    public long getCount() {
        return count;
    }
}

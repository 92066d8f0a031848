package com.branovia.model;

import com.branovia.core.agents.entities.Agent;
import com.branovia.model.shared.AgentTaskAction;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

/**
 * A log entry about an agent task: the action, the agent (its name and version), the targets,
 * the ticket id and the id of the task item it refers to.
 */
@Entity
public class AgentTaskLogEntry extends LogEntry {

    /**
     * A plain id rather than a relation, so the entry holds no reference to the item and needs no
     * join to load.
     */
    private Long refId;

    @Enumerated(EnumType.STRING)
    private AgentTaskAction action;

    /**
     * All targets are kept in this one string, not as a collection.
     */
    private String targets;

    private String ticketId;

    private String agentName;

    private String agentVersion;

    public Long getRefId() {
        return refId;
    }

    public void setRefId(Long refId) {
        this.refId = refId;
    }

    public AgentTaskAction getAction() {
        return action;
    }

    public void setAction(AgentTaskAction action) {
        this.action = action;
    }

    public String getTargets() {
        return targets;
    }

    public void setTargets(String targets) {
        this.targets = targets;
    }

    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    /**
     * The agent the entry is about, or null for an entry about no agent.
     */
    public Agent getAgent() {
        // Only agentName decides whether there is an agent; a version without a name is ignored.
        return agentName == null ? null : new Agent(agentName, agentVersion);
    }

    /**
     * Null clears both name and version. The single-field setters below can leave a name paired
     * with an older version.
     */
    public void setAgent(Agent agent) {
        this.agentName = agent == null ? null : agent.getName();
        this.agentVersion = agent == null ? null : agent.getVersion();
    }

    public String getAgentName() {
        return agentName;
    }

    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    public String getAgentVersion() {
        return agentVersion;
    }

    public void setAgentVersion(String agentVersion) {
        this.agentVersion = agentVersion;
    }
}

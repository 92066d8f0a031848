package com.branovia.model;

import com.branovia.core.agents.entities.Agent;
import com.branovia.model.shared.AgentTaskAction;
import com.branovia.queryengine.entities.Filter;

import java.util.Map;
import java.util.Set;

/**
 * A command for agents: the action is run for each of the agents on the servers the filter
 * selects, with the management package given for an agent (the map may be null when no package
 * is needed, as for a removal).
 */
public class AgentActivityCommand extends ActivityCommand {

    private final Set<Agent> agents;

    private final Map<Agent, Long> agentToPackageId;

    /**
     * The argument order is action, then filter, the reverse of the superclass constructor.
     */
    public AgentActivityCommand(AgentTaskAction action, Filter filter, Set<Agent> agents, Map<Agent, Long> agentToPackageId) {
        super(filter, action);
        // The set and the map are stored as given, not copied, so later changes by the caller show
        // through.
        this.agents = agents;
        this.agentToPackageId = agentToPackageId;
    }

    public Set<Agent> getAgents() {
        return agents;
    }

    /**
     * May be null when no package is needed. Check before looking up an agent.
     */
    public Map<Agent, Long> getAgentToPackageId() {
        return agentToPackageId;
    }
}

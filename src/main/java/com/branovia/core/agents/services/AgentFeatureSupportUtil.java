package com.branovia.core.agents.services;

import com.branovia.core.agents.entities.ToolVersionBo;

import java.util.Collection;

import org.springframework.stereotype.Component;

/**
 * Tells from the capabilities a tool package lists what the tool supports.
 */
@Component
public class AgentFeatureSupportUtil {

    /**
     * Stoppable unless the capabilities list UNSTOPPABLE.
     */
    public boolean isStoppable(Collection<String> capabilities) {
        // Null capabilities count as stoppable, matching ToolVersionBo.
        return capabilities == null || !capabilities.contains(ToolVersionBo.UNSTOPPABLE);
    }

    /**
     * Agent-less when the capabilities list AGENTLESS.
     */
    public boolean isAgentless(Collection<String> capabilities) {
        // Null capabilities are not agent-less. The match is exact and case-sensitive.
        return capabilities != null && capabilities.contains(ToolVersionBo.AGENTLESS);
    }
}

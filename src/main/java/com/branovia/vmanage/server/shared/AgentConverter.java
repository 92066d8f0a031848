package com.branovia.vmanage.server.shared;

import com.branovia.core.agents.entities.Agent;
import com.branovia.core.agents.entities.ToolVersionBo;
import com.branovia.vmanage.server.client.model.CToolPermission;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Converts between the server's agents and the client's tools. Server side only: it uses the
 * server entities, so it is not part of the GWT client.
 */
public final class AgentConverter {

    private AgentConverter() {
    }

    /**
     * The agent of the tool; null for no tool (a server's own files are asked for without one).
     */
    public static Agent toModel(Tool tool) {
        return tool == null ? null : new Agent(tool.getName(), tool.getVersion());
    }

    public static Tool toDto(Agent agent, String displayName) {
        return new Tool(agent.getName(), agent.getVersion(), displayName);
    }

    /**
     * A tool known only by its name, without version.
     */
    public static Tool toDto(String toolName) {
        return new Tool(toolName, null);
    }

    /**
     * One permission per tool name; the tool name also serves as display name.
     */
    public static Collection<CToolPermission> toCToolPermission(Collection<Agent> agents) {
        Set<CToolPermission> result = new LinkedHashSet<>();
        for (Agent agent : agents) {
            result.add(new CToolPermission().setToolName(agent.getName()).setDisplayName(agent.getName()));
        }
        return result;
    }

    public static CToolPermission toCToolPermission(ToolVersionBo toolVersionBo) {
        return new CToolPermission()
                .setToolName(toolVersionBo.getName())
                .setDisplayName(toolVersionBo.getDisplayName())
                .setInherited(toolVersionBo.isInherited());
    }
}

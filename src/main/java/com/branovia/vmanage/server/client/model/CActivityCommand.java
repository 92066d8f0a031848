package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.branovia.model.shared.AgentTaskAction;
import com.branovia.vmanage.server.shared.Tool;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * One action of an activity: what to do, with which tools and packages, on the servers the filter
 * selects.
 */
public class CActivityCommand implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * There are no setters: the fields are set only by the constructor, or left null by the
     * no-argument one.
     */
    private AgentTaskAction action;
    private Set<Tool> tools;
    private Map<Tool, Long> agentPackages;
    private JSONQueryFilter queryFilter;

    /**
     * Kept for GWT serialization; every field stays null.
     */
    public CActivityCommand() {
    }

    /**
     * @param agentPackages the package to use per tool, or null to let the server choose
     */
    public CActivityCommand(AgentTaskAction action, Set<Tool> tools, Map<Tool, Long> agentPackages, JSONQueryFilter queryFilter) {
        // The set and the maps are stored as given, not copied, so later changes made by the
        // caller show through here.
        this.action = action;
        this.tools = tools;
        this.agentPackages = agentPackages;
        this.queryFilter = queryFilter;
    }

    public AgentTaskAction getAction() {
        return action;
    }

    public Set<Tool> getTools() {
        return tools;
    }

    public Map<Tool, Long> getAgentPackages() {
        return agentPackages;
    }

    public JSONQueryFilter getQueryFilter() {
        return queryFilter;
    }
}

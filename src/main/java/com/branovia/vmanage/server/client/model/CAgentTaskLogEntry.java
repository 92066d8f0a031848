/*
 * Extends CLogEntry with the fields that link an entry to an activity task action: refId, the
 * action, the targets and the tool. Each is a plain value with a getter and setter.
 */
package com.branovia.vmanage.server.client.model;

import com.branovia.model.shared.AgentTaskAction;
import com.branovia.vmanage.server.shared.Tool;

/**
 * A log entry written for an action of an activity task.
 */
public class CAgentTaskLogEntry extends CLogEntry {

    private static final long serialVersionUID = 1L;

    private Long refId;
    private AgentTaskAction action;
    /**
     * All targets share one string rather than a list; nothing here splits it.
     */
    private String targets;
    private Tool tool;

    public CAgentTaskLogEntry() {
    }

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

    public Tool getTool() {
        return tool;
    }

    public void setTool(Tool tool) {
        this.tool = tool;
    }
}

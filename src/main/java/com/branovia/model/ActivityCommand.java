package com.branovia.model;

import com.branovia.model.shared.AgentTaskAction;
import com.branovia.queryengine.entities.Filter;

/**
 * One command of an activity: an action to run on the servers the filter selects.
 */
public class ActivityCommand {

    /**
     * Both fields are set once and never reassigned. The constructor accepts null for either.
     */
    private final Filter filter;

    private final AgentTaskAction action;

    /**
     * The argument order here is filter, then action. AgentActivityCommand takes them the other
     * way round.
     */
    public ActivityCommand(Filter filter, AgentTaskAction action) {
        this.filter = filter;
        this.action = action;
    }

    public Filter getFilter() {
        return filter;
    }

    public AgentTaskAction getAction() {
        return action;
    }
}

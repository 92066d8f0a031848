package com.branovia.model;

import com.branovia.management.entities.VerificationScript;
import com.branovia.model.shared.AgentTaskAction;
import com.branovia.queryengine.entities.Filter;

/**
 * A command that runs a verification script through the connector of the servers the filter
 * selects.
 */
public class VerificationActivityCommand extends ActivityCommand {

    private final VerificationScript script;

    /**
     * Filter and action go to ActivityCommand. The script is fixed for the life of the command.
     */
    public VerificationActivityCommand(Filter filter, AgentTaskAction action, VerificationScript script) {
        super(filter, action);
        this.script = script;
    }

    public VerificationScript getScript() {
        return script;
    }
}

package com.branovia.model.shared;

/**
 * The state of an agent installed on an endpoint. AS_PACKAGE means the agent's package is present
 * on the endpoint but the agent is not installed as a running service.
 */
public enum EndpointVagentStatus {
    NONE,
    INITIALIZING,
    RUNNING,
    STOPPED,
    ERROR,
    ALERTED,
    AS_PACKAGE;

    public boolean isRunning() {
        return this == RUNNING;
    }

    public boolean isAlerted() {
        return this == ALERTED;
    }

    /**
     * Counts ALERTED as running, whereas isRunning alone excludes it.
     */
    public boolean isRunningOrAlerted() {
        return this == RUNNING || this == ALERTED;
    }

    /**
     * NONE, INITIALIZING and AS_PACKAGE fall into neither this group nor isRunningOrAlerted.
     */
    public boolean isStoppedOrError() {
        return this == STOPPED || this == ERROR;
    }

    public boolean isAsPackage() {
        return this == AS_PACKAGE;
    }
}

package com.branovia.vmanage.server.client.model;

/**
 * Whether an agent on a server deviates from the policy: NOT_DRIFTED, or drifted because no
 * package of the agent is deployed, or because another package than the required one is.
 */
public enum DriftState {
    NOT_DRIFTED,
    DRIFTED_NONE_DEPLOYED,
    DRIFTED_OTHER_DEPLOYED;

    public boolean isDrifted() {
        // Both DRIFTED_ constants count as drifted; only NOT_DRIFTED does not.
        return this != NOT_DRIFTED;
    }
}

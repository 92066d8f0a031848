package com.branovia.model.shared;

/**
 * The status of one item (one target) of an agent task. UNKNOWN is the status of an item that
 * was sent and has not reported its result yet.
 */
public enum AgentTaskItemStatus {
    /**
     * QUEUED, SCHEDULED and UNKNOWN are unfinished. DONE, FAILED and CANCELLED are the final
     * outcomes.
     */
    QUEUED(false),
    SCHEDULED(false),
    UNKNOWN(false),
    DONE(true),
    FAILED(true),
    CANCELLED(true);

    private boolean finished;

    AgentTaskItemStatus(boolean finished) {
        this.finished = finished;
    }

    public boolean isFinished() {
        return finished;
    }
}

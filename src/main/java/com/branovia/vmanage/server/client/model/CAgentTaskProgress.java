/*
 * Holds counts of a task's items by state and derives two totals from them on each call instead of
 * storing them. getTotalTasks builds on getTotalTasksWithoutUnknowns, so the two always differ by
 * exactly unknownTasks.
 */
package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * Counts of the items of an activity task by state.
 */
public class CAgentTaskProgress implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private int completedTasks;
    private int failedTasks;
    private int inProgressTasks;
    private int canceledTasks;
    private int unknownTasks;

    /**
     * Every count starts at 0, so a fresh object reports both totals as 0.
     */
    public CAgentTaskProgress() {
    }

    public int getCompletedTasks() {
        return completedTasks;
    }

    public void setCompletedTasks(int completedTasks) {
        this.completedTasks = completedTasks;
    }

    public int getFailedTasks() {
        return failedTasks;
    }

    public void setFailedTasks(int failedTasks) {
        this.failedTasks = failedTasks;
    }

    public int getInProgressTasks() {
        return inProgressTasks;
    }

    public void setInProgressTasks(int inProgressTasks) {
        this.inProgressTasks = inProgressTasks;
    }

    public int getCanceledTasks() {
        return canceledTasks;
    }

    public void setCanceledTasks(int canceledTasks) {
        this.canceledTasks = canceledTasks;
    }

    public int getUnknownTasks() {
        return unknownTasks;
    }

    public void setUnknownTasks(int unknownTasks) {
        this.unknownTasks = unknownTasks;
    }

    /**
     * All items of the task, whatever their state.
     */
    public int getTotalTasks() {
        // Example: 3 completed, 1 failed, 2 in progress, 0 cancelled and 4 unknown give 6 from the
        // other method plus 4, so 10.
        return getTotalTasksWithoutUnknowns() + unknownTasks;
    }

    /**
     * The items whose state is known: completed, failed, in progress and cancelled.
     */
    public int getTotalTasksWithoutUnknowns() {
        // Plain int addition, so a sum past Integer.MAX_VALUE wraps to a negative number.
        return completedTasks + failedTasks + inProgressTasks + canceledTasks;
    }
}

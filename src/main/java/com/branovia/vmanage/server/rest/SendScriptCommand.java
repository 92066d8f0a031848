package com.branovia.vmanage.server.rest;

import java.util.List;

/**
 * A request to run a stored script (by its id) on machines.
 */
public class SendScriptCommand {

    /**
     * The id of the stored script to run.
     */
    private Long commandId;

    /**
     * The caller's list is stored as given, null included, and stays shared with the caller.
     */
    private List<Machine> machines;

    public Long getCommandId() {
        return commandId;
    }

    public void setCommandId(Long commandId) {
        this.commandId = commandId;
    }

    public List<Machine> getMachines() {
        return machines;
    }

    public void setMachines(List<Machine> machines) {
        this.machines = machines;
    }
}

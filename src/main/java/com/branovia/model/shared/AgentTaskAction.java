package com.branovia.model.shared;

/**
 * The action an agent task performs on its targets.
 */
public enum AgentTaskAction {
    NONE,
    START,
    STOP,
    RESTART,
    REMOVE,
    INSTALL_VLINK,
    UPGRADE_VLINK,
    REMOVE_VLINK,
    RECONFIGURE_VLINK,
    UPGRADE_LOADER,
    UPDATE_STATE,
    REMOVE_SERVER,
    /**
     * Only these three are back-end actions. Every other constant uses the no-argument
     * constructor, which passes false.
     */
    REGISTER(true),
    DEREGISTER(true),
    SET_GROUPS(true),
    INVOKE_RUNNABLE,
    TAKEOVER,
    UPDATE_VAGENT_CONFIG_ID,
    RUN_SCRIPT,
    RUN_AUTOMATION_TASK,
    NOTIFY_REBOOT,
    PRE_PATCHING_NOTIFICATION;

    private boolean backendAction;

    AgentTaskAction() {
        this(false);
    }

    AgentTaskAction(boolean backendAction) {
        this.backendAction = backendAction;
    }

    /**
     * Whether the action changes the registration of an agent with its back-end server.
     */
    public boolean isBackendAction() {
        return backendAction;
    }
}

package com.branovia.vmanage.server.rest;

/**
 * The state of an agent deployed on a server, as the REST API shows it.
 */
public enum AgentInstallationStatus {
    /**
     * The constant names are what the API shows, so renaming one changes the API.
     */
    ERROR,
    RUNNING,
    ALERTED,
    STOPPED,
    INITIALIZING,
    AS_PACKAGE
}

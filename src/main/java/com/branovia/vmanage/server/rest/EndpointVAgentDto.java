/*
 * Carries one agent deployment through the REST API as a plain bean: each private field below is
 * read and written unchanged through its getter and setter, and the resource's own URL and links
 * come from RestResource.
 */
package com.branovia.vmanage.server.rest;

import com.branovia.model.shared.AgentTaskAction;

/**
 * An agent deployed on a server (a vAgent instance): the agent, its configuration package, its
 * state and, in a request, the action to take on it.
 */
public class EndpointVAgentDto extends RestResource {

    private String name;

    private String version;

    /**
     * Held apart from configpackageversion; nothing in this class checks that the two are set
     * together.
     */
    private String configpackage;

    private String configpackageversion;

    private String packageUniqueName;

    /**
     * Null until a setter or deserializer fills it; no default status is assigned here.
     */
    private AgentInstallationStatus state;

    /**
     * A separate string from the inherited url, so the agent's own address and its server's
     * address are kept apart.
     */
    private String serverUrl;

    /**
     * Stays null unless set; nothing in this class requires it.
     */
    private AgentTaskAction action;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getConfigpackage() {
        return configpackage;
    }

    public void setConfigpackage(String configpackage) {
        this.configpackage = configpackage;
    }

    public String getConfigpackageversion() {
        return configpackageversion;
    }

    public void setConfigpackageversion(String configpackageversion) {
        this.configpackageversion = configpackageversion;
    }

    public String getPackageUniqueName() {
        return packageUniqueName;
    }

    public void setPackageUniqueName(String packageUniqueName) {
        this.packageUniqueName = packageUniqueName;
    }

    public AgentInstallationStatus getState() {
        return state;
    }

    public void setState(AgentInstallationStatus state) {
        this.state = state;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public AgentTaskAction getAction() {
        return action;
    }

    public void setAction(AgentTaskAction action) {
        this.action = action;
    }
}

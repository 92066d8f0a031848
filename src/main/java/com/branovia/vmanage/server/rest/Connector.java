package com.branovia.vmanage.server.rest;

/**
 * The connector deployed on a server: its versions, its state and the server's URL.
 */
public class Connector extends RestResource {

    /**
     * The fields are public and have no accessors, so they are read and written directly.
     */
    public String serverUrl;

    public String connectorVersion;

    public String loaderVersion;

    public String connectorState;
}

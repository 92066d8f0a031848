package com.branovia.vmanage.server.rest;

/**
 * The REST API's index: the URLs of its collections.
 */
public class Services extends RestResource {

    /**
     * Each field holds the URL of one collection; all are null until set.
     */
    public String servers;

    public String vagents;

    public String credentials;

    public String healthScripts;

    public String discoveryResource;
}

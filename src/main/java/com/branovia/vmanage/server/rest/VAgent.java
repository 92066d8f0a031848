/*
 * Describes one agent version of the catalogue as a bean on top of RestResource, which supplies
 * its URL and links.
 */
package com.branovia.vmanage.server.rest;

import com.branovia.os.OsFamily;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A vAgent (a tool version of the catalogue) as the REST API shows it, with links to its
 * configuration packages.
 */
public class VAgent extends RestResource {

    private String name;

    private String version;

    /**
     * Primitive, so false unless set.
     */
    private boolean stoppable;

    /**
     * A LinkedHashSet, so families keep the order they were added in; it starts empty, and
     * setSupportedOsFamily replaces it with the given set, null included.
     */
    private Set<OsFamily> supportedOsFamily = new LinkedHashSet<>();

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

    public boolean isStoppable() {
        return stoppable;
    }

    public void setStoppable(boolean stoppable) {
        this.stoppable = stoppable;
    }

    public Set<OsFamily> getSupportedOsFamily() {
        return supportedOsFamily;
    }

    public void setSupportedOsFamily(Set<OsFamily> supportedOsFamily) {
        this.supportedOsFamily = supportedOsFamily;
    }
}

package com.branovia.core.backends.entities;

import javax.persistence.Embeddable;

/**
 * What a backend plugin's descriptor says of it: the tool whose backend (console) it reads.
 */
@Embeddable
public class BackendPluginDescriptor {

    /**
     * When set from an upload, this is the descriptor's tool, non-blank and trimmed.
     */
    private String tool;

    /**
     * Needed by JPA.
     */
    public BackendPluginDescriptor() {
    }

    public BackendPluginDescriptor(String tool) {
        this.tool = tool;
    }

    public String getTool() {
        return tool;
    }

    public void setTool(String tool) {
        this.tool = tool;
    }
}

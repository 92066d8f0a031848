/*
 * A name and value pair attached to CNativeAgent through its properties list; both are free text,
 * null until set, and stored unchecked.
 */
package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * A property observed on a native agent.
 */
public class CNativeAgentProperty implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * Held as text whatever the property's kind.
     */
    private String value;

    public CNativeAgentProperty() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}

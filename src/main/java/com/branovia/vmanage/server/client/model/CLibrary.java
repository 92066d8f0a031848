/*
 * Id and name of a script library, carried as a serializable bean for GWT RPC; both start null and
 * the setters store values unchecked.
 */
package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * A library of scripts.
 */
public class CLibrary implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * A Long wrapper, so null until set.
     */
    private Long id;
    private String name;

    public CLibrary() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

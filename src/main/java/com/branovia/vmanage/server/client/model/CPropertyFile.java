/*
 * Names an uploaded file by id and name, with a run flag; the class holds no file content and only
 * stores what its setters receive.
 */
package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * A configuration file uploaded to a management package.
 */
public class CPropertyFile implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    /**
     * Primitive, so a new file starts with run false.
     */
    private boolean run;

    public CPropertyFile() {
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

    public boolean isRun() {
        return run;
    }

    public void setRun(boolean run) {
        this.run = run;
    }
}

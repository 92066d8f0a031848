/*
 * Holds a package's id and name, with a valid flag that starts true, so a package counts as valid
 * until setValid(false) is called.
 */
package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * A service package offered for deployment. A package whose tool files are missing is not valid.
 */
public class CBranoviaPackage implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private boolean valid = true;

    public CBranoviaPackage() {
    }

    /**
     * Takes the name first and the id second; the valid flag keeps its default of true.
     */
    public CBranoviaPackage(String name, Long id) {
        this.name = name;
        this.id = id;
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

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }
}

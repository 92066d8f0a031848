/*
 * Identifies an attached script by id and file name only; no content is held, and both fields stay
 * null until their setters run.
 */
package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * The orchestration script attached to a management package.
 */
public class COrchestrationScript implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * A Long wrapper, null after the no-argument constructor.
     */
    private Long id;
    private String fileName;

    public COrchestrationScript() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}

/*
 * Pairs a list of CFile entries with the date they were refreshed, as one object that can cross
 * GWT RPC or Java serialization; both fields start null.
 */
package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * The files collected from an agent on a server, and when they were collected.
 */
public class CFiles implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Stored and returned by reference, so later edits to the caller's list show here.
     */
    private List<CFile> files;
    private Date refreshDate;

    public CFiles() {
    }

    public List<CFile> getFiles() {
        return files;
    }

    public void setFiles(List<CFile> files) {
        this.files = files;
    }

    public Date getRefreshDate() {
        return refreshDate;
    }

    public void setRefreshDate(Date refreshDate) {
        this.refreshDate = refreshDate;
    }
}

/*
 * Describes one entry of an agent's file tree on a server; the children list lets entries nest
 * into a whole tree. The size is carried twice, as a number and as ready-made text, and the two
 * are set separately.
 */
package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.branovia.model.shared.FilesStatus;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A file or folder of an agent on a server.
 */
public class CFile implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * folder and children are set on their own; nothing stops a file entry from having children or
     * a folder from having none.
     */
    private boolean folder;
    private Date created;
    private Date lastModified;
    /**
     * A long, so it is 0 rather than null when unset.
     */
    private long size;
    private String stringSize;
    private FilesStatus status;
    /**
     * Starts null; the list is stored and returned as given, not copied.
     */
    private List<CFile> children;

    public CFile() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isFolder() {
        return folder;
    }

    public void setFolder(boolean folder) {
        this.folder = folder;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getStringSize() {
        return stringSize;
    }

    public void setStringSize(String stringSize) {
        this.stringSize = stringSize;
    }

    public FilesStatus getStatus() {
        return status;
    }

    public void setStatus(FilesStatus status) {
        this.status = status;
    }

    public List<CFile> getChildren() {
        return children;
    }

    public void setChildren(List<CFile> children) {
        this.children = children;
    }
}

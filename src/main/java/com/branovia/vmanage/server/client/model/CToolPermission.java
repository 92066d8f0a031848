/*
 * Grants management of one tool, named by toolName, with a display name and an inherited flag, for
 * transfer over GWT RPC or Java serialization. Each setter returns this, so calls chain, for
 * example new CToolPermission().setToolName(n).setInherited(true). Only toolName takes part in
 * equality, so a set keeps at most one permission per tool name.
 */
package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * Permission to manage one tool.
 */
public class CToolPermission implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String toolName;
    private String displayName;
    private boolean inherited;

    public CToolPermission() {
    }

    public String getToolName() {
        return toolName;
    }

    public CToolPermission setToolName(String toolName) {
        this.toolName = toolName;
        return this;
    }

    public String getDisplayName() {
        return displayName;
    }

    public CToolPermission setDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    public boolean isInherited() {
        return inherited;
    }

    public CToolPermission setInherited(boolean inherited) {
        this.inherited = inherited;
        return this;
    }

    /**
     * Permissions are equal when they are for the same tool.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CToolPermission)) {
            return false;
        }
        CToolPermission other = (CToolPermission) obj;
        // The display name and inherited flag are ignored here, so two permissions for the same
        // tool that differ in those fields are equal.
        return toolName == null ? other.toolName == null : toolName.equals(other.toolName);
    }

    @Override
    public int hashCode() {
        // Hashes only toolName to match equals; a null tool name hashes to 0.
        return toolName == null ? 0 : toolName.hashCode();
    }
}

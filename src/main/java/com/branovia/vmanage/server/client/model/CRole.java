package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.branovia.model.shared.Permission;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A role: a named set of permissions. An inherited role comes to a user through one of its groups.
 */
public class CRole implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private List<Permission> permissions = new ArrayList<Permission>();
    /**
     * Defaults to false until set.
     */
    private boolean inherited;

    public CRole() {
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

    public List<Permission> getPermissions() {
        // Returns the live list, unlike the setter, which copies.
        return permissions;
    }

    public boolean isInherited() {
        return inherited;
    }

    public void setInherited(boolean inherited) {
        this.inherited = inherited;
    }

    public void setPermissions(Collection<Permission> permissions) {
        // Copies into a new ArrayList, so later changes to the caller's collection do not reach
        // this role; null stays null.
        this.permissions = permissions == null ? null : new ArrayList<Permission>(permissions);
    }

    /**
     * Roles are equal when they have the same id; a role not stored yet equals only itself.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return obj instanceof CRole && id != null && id.equals(((CRole) obj).id);
    }

    @Override
    public int hashCode() {
        // Every unstored role hashes to 0, which keeps hashCode consistent with equals.
        return id == null ? 0 : id.hashCode();
    }
}

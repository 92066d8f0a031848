package com.branovia.core.authorization.entities;

import com.branovia.model.Role;

/**
 * A role of a user, and whether the user has it only through one of its LDAP groups.
 */
public class RoleBo {

    private final Role role;

    private final boolean inherited;

    public RoleBo(Role role, boolean inherited) {
        this.role = role;
        this.inherited = inherited;
    }

    public Role getRole() {
        return role;
    }

    public boolean isInherited() {
        return inherited;
    }
}

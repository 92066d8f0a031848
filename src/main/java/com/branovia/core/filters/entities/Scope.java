package com.branovia.core.filters.entities;

/**
 * A smart group that limits the servers a user or an LDAP group sees, and whether a user has it
 * only through one of its LDAP groups.
 */
public class Scope {

    private final Long id;

    private final String name;

    /**
     * True only for a scope a user has solely through an enabled LDAP group; scopes read for a
     * group are always false.
     */
    private final boolean inherited;

    public Scope(Long id, String name, boolean inherited) {
        this.id = id;
        this.name = name;
        this.inherited = inherited;
    }

    /**
     * The id of the smart group.
     */
    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isInherited() {
        return inherited;
    }
}

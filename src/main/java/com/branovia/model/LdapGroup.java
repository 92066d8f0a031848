/*
 * Maps a directory group of one LDAP server to a database row. A group name is unique only within
 * its server: the table constraint pairs the server id with the name. The group's roles are held
 * in a separate join table. The enabled and admin flags are primitives, so a group that is never
 * set reads as disabled and not admin.
 */
package com.branovia.model;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * A directory group of an LDAP server; its members get the group's roles, or every permission
 * when the group is an administrator group.
 */
@Entity
@Table(name = "ldapgroup", uniqueConstraints = @UniqueConstraint(columnNames = {"ldapserver_id", "name"}))
public class LdapGroup {

    // Assigned by the database identity column on insert, so it is null on a new group until it is
    // persisted.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    // Every group must belong to a server. The server is loaded on first access, not together with
    // the group.
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "ldapserver_id", nullable = false)
    private LdapServer ldapServer;

    private boolean enabled;

    private boolean admin;

    // Links to roles are rows of ldapgroup_role. The set starts empty, so a new group has no roles
    // rather than null.
    @ManyToMany
    @JoinTable(name = "ldapgroup_role", joinColumns = @JoinColumn(name = "ldapgroup_id"),
            inverseJoinColumns = @JoinColumn(name = "role_id"))
    private Set<Role> roles = new HashSet<>();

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

    public LdapServer getLdapServer() {
        return ldapServer;
    }

    public void setLdapServer(LdapServer ldapServer) {
        this.ldapServer = ldapServer;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public Set<Role> getRoles() {
        return roles;
    }

    public void setRoles(Set<Role> roles) {
        this.roles = roles;
    }
}

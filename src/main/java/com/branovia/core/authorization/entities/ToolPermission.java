/*
 * Maps one row of tool_permission, which grants a single tool name either to an application user
 * or to an LDAP group. The two static factories each fill only one of the two owner ids and leave
 * the other null, while the no-argument constructor fills neither. The id is assigned by the
 * database identity column when the row is inserted.
 */
package com.branovia.core.authorization.entities;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The permission to manage one tool (agent), given by name to a user or to an LDAP group.
 * Exactly one of the user and the group is set.
 */
@Entity
@Table(name = "tool_permission")
public class ToolPermission {

    /**
     * Null until the entity is persisted, because the identity column assigns it on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "appuser_id")
    private Long userId;

    @Column(name = "ldapgroup_id")
    private Long ldapGroupId;

    @Column(name = "tool_name", nullable = false)
    private String toolName;

    public ToolPermission() {
    }

    /**
     * Leaves ldapGroupId null; the tool name is stored as given, with no check here that such a
     * tool exists.
     */
    public static ToolPermission ofUser(Long userId, String toolName) {
        ToolPermission permission = new ToolPermission();
        permission.userId = userId;
        permission.toolName = toolName;
        return permission;
    }

    public static ToolPermission ofLdapGroup(Long ldapGroupId, String toolName) {
        ToolPermission permission = new ToolPermission();
        permission.ldapGroupId = ldapGroupId;
        permission.toolName = toolName;
        return permission;
    }

    public Long getId() {
        return id;
    }

    public Long getUserId() {
        return userId;
    }

    public Long getLdapGroupId() {
        return ldapGroupId;
    }

    public String getToolName() {
        return toolName;
    }
}

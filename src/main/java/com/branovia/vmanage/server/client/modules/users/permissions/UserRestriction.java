/*
 * Kinds of user restriction, each flagged by whether it names a group: only DOMAIN_GROUPS and
 * AZURE_GROUPS do.
 */
package com.branovia.vmanage.server.client.modules.users.permissions;

public enum UserRestriction {
    LOCAL_USERS(false),
    DOMAIN_USERS(false),
    DOMAIN_GROUPS(true),
    AZURE_GROUPS(true);


    private final boolean isGroup;

    private UserRestriction(final boolean isGroup) {
        this.isGroup = isGroup;
    }


    public boolean isGroup() {
        return isGroup;
    }
}

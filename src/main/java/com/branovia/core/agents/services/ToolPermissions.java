package com.branovia.core.agents.services;

import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.model.AppUser;
import com.branovia.model.LdapGroup;

import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * The tools the logged-in user may manage: those given to the user and to its enabled groups.
 */
@Component
public class ToolPermissions {

    @Autowired
    private AuthorizationService authorizationService;

    /**
     * The names of the tools the logged-in user may manage, or null when every tool is permitted:
     * for an administrator, and for work that runs with no stored user signed in (the system).
     */
    @Transactional(readOnly = true)
    public Set<String> readPermittedToolNames() {
        AppUser user = authorizationService.readLoggedInUser();
        // Null means unrestricted, so callers test for null before calling contains. An empty set
        // means no tool at all.
        if (user == null || authorizationService.isAdmin(user)) {
            return null;
        }
        // The linked set lists direct grants first, then group grants, without repeats.
        Set<String> names = new LinkedHashSet<>(authorizationService.readToolNamesOfUser(user.getId()));
        names.addAll(readGroupToolNames(user));
        return names;
    }

    /**
     * The names of the tools the user's enabled groups may manage.
     */
    @Transactional(readOnly = true)
    public Set<String> readGroupToolNames(AppUser user) {
        // A new mutable set on every call. readByUserId removes names from it.
        Set<String> names = new LinkedHashSet<>();
        // Null groups means direct grants only. Disabled groups grant nothing.
        if (user.getGroups() != null) {
            for (LdapGroup group : user.getGroups()) {
                if (group.isEnabled()) {
                    names.addAll(authorizationService.readToolNamesOfLdapGroup(group.getId()));
                }
            }
        }
        return names;
    }
}

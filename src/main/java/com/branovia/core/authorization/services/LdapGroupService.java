package com.branovia.core.authorization.services;

import com.branovia.core.filters.entities.Scope;
import com.branovia.core.filters.services.ScopeService;
import com.branovia.core.localization.services.Messages;
import com.branovia.model.LdapGroup;
import com.branovia.model.LdapServer;
import com.branovia.model.Role;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The LDAP groups known to the server. A group is stored once it was found in its directory; it
 * is explicit (shown in the user management and given to its members at login) while it gives
 * something: the admin flag, a role, a tool or a scope.
 */
@Service
public class LdapGroupService {

    private static final Logger log = LoggerFactory.getLogger(LdapGroupService.class);

    @PersistenceContext
    private EntityManager entityManager;

    @Autowired
    private AuthorizationService authorizationService;

    @Autowired
    private ScopeService scopeService;

    /**
     * The stored group of that name (case is ignored) of the server, or null.
     */
    @Transactional(readOnly = true)
    public LdapGroup readByLdapAndName(LdapServer ldapServer, String name) {
        if (ldapServer == null || name == null) {
            return null;
        }
        // Both sides are lowercased, so names differing only in case match. Ordering by id makes
        // the oldest such group win when there are several.
        List<LdapGroup> groups = entityManager.createQuery("select g from LdapGroup g where g.ldapServer.id = :serverId and lower(g.name) = lower(:name)"
                + " order by g.id", LdapGroup.class)
                .setParameter("serverId", ldapServer.getId())
                .setParameter("name", name)
                .getResultList();
        return groups.isEmpty() ? null : groups.get(0);
    }

    /**
     * Stores a group of the server's directory: enabled, with no rights yet.
     */
    @Transactional
    public LdapGroup create(LdapServer ldapServer, String name) {
        LdapGroup group = new LdapGroup();
        group.setName(name);
        group.setLdapServer(ldapServer);
        group.setEnabled(true);
        group.setAdmin(false);
        entityManager.persist(group);
        log.info("LDAP group {} of {} stored", name, ldapServer.getDomain());
        return group;
    }

    /**
     * Replaces the group's roles with exactly the given ones; an empty array removes them all.
     * Every id is resolved before anything changes, so an unknown id leaves the roles as they
     * were. Repeated ids count once.
     */
    @Transactional
    public void updateRoles(long ldapGroupId, long[] roleIds) {
        LdapGroup group = readGroup(ldapGroupId);
        Set<Role> roles = new HashSet<>();
        for (long roleId : roleIds) {
            Role role = entityManager.find(Role.class, roleId);
            if (role == null) {
                throw new IllegalArgumentException(Messages.message("service_role_not_found", String.valueOf(roleId)));
            }
            roles.add(role);
        }
        // The group's own role set is changed in place rather than replaced.
        group.getRoles().clear();
        group.getRoles().addAll(roles);
    }

    /**
     * Takes every right from the group (admin flag, roles, tools, scopes), which removes it from
     * the user management.
     */
    @Transactional
    public void deleteAllRights(long ldapGroupId) {
        LdapGroup group = readGroup(ldapGroupId);
        group.setAdmin(false);
        group.getRoles().clear();
        // An empty array takes every tool from the group.
        authorizationService.updateToolsOnLdapGroup(ldapGroupId, new String[0]);
        // The scopes are collected by name first, since deleteFromGroup takes names.
        List<String> scopeNames = new ArrayList<>();
        for (Scope scope : scopeService.readByGroupId(ldapGroupId)) {
            scopeNames.add(scope.getName());
        }
        scopeService.deleteFromGroup(ldapGroupId, scopeNames.toArray(new String[0]));
        log.info("Rights of LDAP group {} removed", group.getName());
    }

    /**
     * The explicit groups, by name.
     */
    @Transactional(readOnly = true)
    public List<LdapGroup> readAllExplicit() {
        List<LdapGroup> explicit = new ArrayList<>();
        // isExplicit may run two queries per group, so this reads every stored group and checks
        // each one; the name order is kept.
        for (LdapGroup group : entityManager.createQuery("select g from LdapGroup g order by g.name", LdapGroup.class).getResultList()) {
            if (isExplicit(group)) {
                explicit.add(group);
            }
        }
        return explicit;
    }

    /**
     * The enabled explicit groups of the server among the named ones (names of its directory's
     * groups, case ignored).
     */
    @Transactional(readOnly = true)
    public List<LdapGroup> readEnabledExplicit(LdapServer ldapServer, Collection<String> names) {
        List<LdapGroup> groups = new ArrayList<>();
        for (String name : names) {
            LdapGroup group = readByLdapAndName(ldapServer, name);
            // Two names differing only in case find the same group, which is listed once.
            if (group != null && group.isEnabled() && isExplicit(group) && !groups.contains(group)) {
                groups.add(group);
            }
        }
        return groups;
    }

    /**
     * The admin flag and roles are checked first; the tool and scope queries run only when those
     * give nothing.
     */
    private boolean isExplicit(LdapGroup group) {
        return group.isAdmin() || !group.getRoles().isEmpty()
                || !authorizationService.readToolNamesOfLdapGroup(group.getId()).isEmpty()
                || !scopeService.readByGroupId(group.getId()).isEmpty();
    }

    /**
     * An unknown id fails with IllegalArgumentException rather than returning null.
     */
    private LdapGroup readGroup(long ldapGroupId) {
        LdapGroup group = entityManager.find(LdapGroup.class, ldapGroupId);
        if (group == null) {
            throw new IllegalArgumentException(Messages.message("service_ldap_group_not_found", String.valueOf(ldapGroupId)));
        }
        return group;
    }
}

/*
 * Keeps roles in the database through JPA. Create and rename both pass through checkNameFree, and
 * update and delete go through readRole, so an unknown id or a taken name ends the call with an
 * IllegalArgumentException. Delete first takes the role out of every user's and LDAP group's role
 * set and only then removes it. readByUserWithInheritance builds one list from the user's own
 * roles and those of its enabled groups.
 */
package com.branovia.core.authorization.services;

import com.branovia.core.authorization.entities.RoleBo;
import com.branovia.core.localization.services.Messages;
import com.branovia.model.AppUser;
import com.branovia.model.LdapGroup;
import com.branovia.model.Role;
import com.branovia.model.shared.Permission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Roles: named sets of permissions given to users and LDAP groups. Role names are unique.
 */
@Service
public class RoleService {

    private static final Logger log = LoggerFactory.getLogger(RoleService.class);

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * All roles, by name.
     */
    @Transactional(readOnly = true)
    public List<Role> read() {
        return entityManager.createQuery("select r from Role r order by r.name", Role.class).getResultList();
    }

    @Transactional
    public Role create(String name, List<Permission> permissions) {
        // A null id means no role is exempt, so any stored role with this name is rejected.
        checkNameFree(null, name);
        Role role = new Role();
        role.setName(name);
        // Copied into a new set, so a permission listed twice is stored once.
        role.setPermissions(new HashSet<>(permissions));
        entityManager.persist(role);
        log.info("Role {} created", name);
        return role;
    }

    @Transactional
    public void updateName(Long id, String name) {
        // The role is looked up before the name check, so an unknown id fails as not found even
        // when the name is taken.
        Role role = readRole(id);
        // Passing the role's own id lets a role be "renamed" to its current name without an error.
        checkNameFree(id, name);
        role.setName(name);
    }

    @Transactional
    public void updatePermissions(Long id, List<Permission> permissions) {
        Role role = readRole(id);
        // The managed set is emptied and refilled in place, and the change is written when the
        // transaction commits.
        role.getPermissions().clear();
        role.getPermissions().addAll(permissions);
    }

    /**
     * Deletes the roles; the users and groups that had them lose them.
     */
    @Transactional
    public void delete(long[] ids) {
        // An unknown id throws, which rolls back the whole transaction, so the roles earlier in
        // the array are not deleted either.
        for (long id : ids) {
            Role role = readRole(id);
            // Owners drop the role before it is removed, so no user or group is left pointing at a
            // deleted role.
            for (AppUser user : entityManager.createQuery("select u from AppUser u join u.roles r where r = :role", AppUser.class)
                    .setParameter("role", role).getResultList()) {
                user.getRoles().remove(role);
            }
            for (LdapGroup group : entityManager.createQuery("select g from LdapGroup g join g.roles r where r = :role", LdapGroup.class)
                    .setParameter("role", role).getResultList()) {
                group.getRoles().remove(role);
            }
            entityManager.remove(role);
            log.info("Role {} deleted", role.getName());
        }
    }

    /**
     * The user's own roles, then the roles it has only through its enabled LDAP groups (marked
     * inherited), each by name.
     */
    @Transactional(readOnly = true)
    public List<RoleBo> readByUserWithInheritance(AppUser appUser) {
        // An unsaved user (no id) is used as given; a saved one is reloaded here so its roles and
        // groups can be read in this transaction.
        AppUser user = appUser.getId() == null ? appUser : entityManager.find(AppUser.class, appUser.getId());
        // Keyed by role id, in insertion order, so own roles come before inherited ones.
        Map<Long, RoleBo> roles = new LinkedHashMap<>();
        if (user == null) {
            return new ArrayList<>();
        }
        for (Role role : sorted(user.getRoles())) {
            roles.put(role.getId(), new RoleBo(role, false));
        }
        if (user.getGroups() != null) {
            List<Role> inherited = new ArrayList<>();
            for (LdapGroup group : user.getGroups()) {
                // Roles of disabled groups are not inherited.
                if (group.isEnabled()) {
                    inherited.addAll(group.getRoles());
                }
            }
            for (Role role : sorted(inherited)) {
                // A role the user also has directly stays non-inherited, and one given by two
                // groups appears once; e.g. own Viewer plus a group giving Viewer and Editor
                // yields Viewer (own), Editor (inherited).
                roles.putIfAbsent(role.getId(), new RoleBo(role, true));
            }
        }
        return new ArrayList<>(roles.values());
    }

    private Role readRole(Long id) {
        Role role = id == null ? null : entityManager.find(Role.class, id);
        if (role == null) {
            throw new IllegalArgumentException(Messages.message("service_role_not_found", String.valueOf(id)));
        }
        return role;
    }

    private void checkNameFree(Long id, String name) {
        List<Role> sameName = entityManager.createQuery("select r from Role r where r.name = :name", Role.class)
                .setParameter("name", name).getResultList();
        for (Role role : sameName) {
            // Skips only the role being renamed; with a null id every match counts.
            if (!role.getId().equals(id)) {
                throw new IllegalArgumentException(Messages.message("service_role_name_busy", name));
            }
        }
    }

    private static List<Role> sorted(Collection<Role> roles) {
        // A null collection counts as empty.
        List<Role> list = new ArrayList<>(roles == null ? new ArrayList<>() : roles);
        // Case is ignored, so "admin" sorts before "Editor"; equal names keep their input order.
        list.sort(Comparator.comparing(Role::getName, String.CASE_INSENSITIVE_ORDER));
        return list;
    }
}

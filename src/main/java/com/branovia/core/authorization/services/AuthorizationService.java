/*
 * Answers who is logged in and whether a user is admin, holds a permission or may manage given
 * tools, and writes the admin flags and tool grants behind those answers. A user's admin status
 * combines its own flag with any enabled admin LDAP group it belongs to, and tool rights combine
 * the user's own grants with those of its enabled groups. Tool lists are replaced wholesale: all
 * grants of the owner are deleted, then each distinct non-empty name is saved. Changes to
 * domain-user admin rows and to group enabling are followed by a call to
 * updateIsAdminAfterGroupPermissionChange on the user service.
 */
package com.branovia.core.authorization.services;

import com.branovia.core.authorization.entities.LdapUserAdmin;
import com.branovia.core.authorization.entities.ToolPermission;
import com.branovia.core.authorization.repositories.LdapUserAdminRepository;
import com.branovia.core.authorization.repositories.ToolPermissionRepository;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.security.utils.SignInProviderNew;
import com.branovia.core.users.repositories.AppUserRepository;
import com.branovia.core.users.services.NewUserService;
import com.branovia.model.AppUser;
import com.branovia.model.LdapGroup;
import com.branovia.model.shared.Permission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Who is logged in and what a user may do: the admin flags of users, domain users and LDAP
 * groups, and the tools a user or group may manage.
 */
@Service
public class AuthorizationService {

    @Autowired
    private SignInProviderNew signInProvider;

    @Autowired
    private AppUserRepository userRepository;

    @Autowired
    private ToolPermissionRepository toolPermissionRepository;

    @Autowired
    private LdapUserAdminRepository ldapUserAdminRepository;

    @Autowired
    private NewUserService userService;

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * The logged-in user as stored, or null when nobody is logged in.
     */
    @Transactional(readOnly = true)
    public AppUser readLoggedInUser() {
        return signInProvider.getLoggedInUser();
    }

    @Transactional(readOnly = true)
    public boolean isAdmin() {
        return isAdmin(readLoggedInUser());
    }

    /**
     * Admin in person, or through an enabled admin group.
     */
    public boolean isAdmin(AppUser user) {
        if (user == null) {
            return false;
        }
        if (user.isAdmin()) {
            return true;
        }
        // A group makes its members admin only while it is enabled; a disabled admin group is
        // ignored here.
        if (user.getGroups() != null) {
            for (LdapGroup group : user.getGroups()) {
                if (group.isEnabled() && group.isAdmin()) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasPermission(AppUser user, Permission permission) {
        if (isAdmin(user)) {
            return true;
        }
        // Compares the enum constant's name with each authority string exactly, so the case must
        // match; admins never reach this loop.
        for (GrantedAuthority authority : user.getAuthorities()) {
            if (permission.name().equals(authority.getAuthority())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the logged-in user may manage all the named tools: an admin may manage every tool,
     * anyone else the tools given to the user or to one of its groups.
     */
    @Transactional(readOnly = true)
    public boolean canManageTools(String[] toolNames) {
        AppUser user = readLoggedInUser();
        if (user == null) {
            return false;
        }
        if (isAdmin(user)) {
            return true;
        }
        // Starts from the user's own grants; the set merges a tool granted both to the user and to
        // one of its groups into a single entry.
        Set<String> permitted = new LinkedHashSet<>(readToolNamesOfUser(user.getId()));
        if (user.getGroups() != null) {
            for (LdapGroup group : user.getGroups()) {
                if (group.isEnabled()) {
                    permitted.addAll(readToolNamesOfLdapGroup(group.getId()));
                }
            }
        }
        // Every requested name must be granted; an empty array gives true, since containsAll of an
        // empty list holds.
        return permitted.containsAll(Arrays.asList(toolNames));
    }

    /**
     * The tools given to the user itself (not through its groups).
     */
    @Transactional(readOnly = true)
    public List<String> readToolNamesOfUser(long userId) {
        return toNames(toolPermissionRepository.findByUserId(userId));
    }

    @Transactional(readOnly = true)
    public List<String> readToolNamesOfLdapGroup(long ldapGroupId) {
        return toNames(toolPermissionRepository.findByLdapGroupId(ldapGroupId));
    }

    @Transactional
    public void updateUserToAdmin(Long userId) {
        readUser(userId).setAdmin(true);
    }

    @Transactional
    public void updateUserToNotAdmin(Long userId) {
        readUser(userId).setAdmin(false);
    }

    @Transactional
    public void updateToolsOnUser(Long userId, String[] toolNames) {
        // Called only so that an unknown user id throws IllegalArgumentException before any grant
        // is deleted.
        readUser(userId);
        // Deleting first and then saving the new set makes the call a replacement, not an
        // addition; a null or empty array leaves the user with no tools.
        toolPermissionRepository.deleteByUserId(userId);
        for (String toolName : distinct(toolNames)) {
            toolPermissionRepository.save(ToolPermission.ofUser(userId, toolName));
        }
    }

    @Transactional
    public void updateLdapUserToAdmin(long ldapUserId) {
        // Saving only when no row exists keeps one row per domain user, so a repeated call changes
        // nothing.
        if (!ldapUserAdminRepository.existsById(ldapUserId)) {
            ldapUserAdminRepository.save(new LdapUserAdmin(ldapUserId));
        }
        userService.updateIsAdminAfterGroupPermissionChange();
    }

    @Transactional
    public void updateLdapUserToNotAdmin(long ldapUserId) {
        // A missing row is not an error; the admin recompute still runs.
        ldapUserAdminRepository.findById(ldapUserId).ifPresent(ldapUserAdminRepository::delete);
        userService.updateIsAdminAfterGroupPermissionChange();
    }

    /**
     * The tools of a domain user are kept on the users of its directory account.
     */
    @Transactional
    public void updateToolsOnLdapUser(long ldapUserId, String[] toolNames) {
        // Every application user linked to the LDAP user gets the same list; when none is linked,
        // nothing is stored.
        for (AppUser user : userRepository.findByLdapUser_Id(ldapUserId)) {
            updateToolsOnUser(user.getId(), toolNames);
        }
    }

    @Transactional
    public void updateLdapGroupToAdmin(long ldapGroupId) {
        // The group is a managed entity in this transaction, so the changed flag is written on
        // commit without an explicit save.
        readLdapGroup(ldapGroupId).setAdmin(true);
    }

    @Transactional
    public void updateLdapGroupToNotAdmin(long ldapGroupId) {
        readLdapGroup(ldapGroupId).setAdmin(false);
    }

    @Transactional
    public void updateToolsOnLdapGroup(long ldapGroupId, String[] toolNames) {
        readLdapGroup(ldapGroupId);
        // Same delete-then-insert replacement as for users, applied to the group's rows.
        toolPermissionRepository.deleteByLdapGroupId(ldapGroupId);
        for (String toolName : distinct(toolNames)) {
            toolPermissionRepository.save(ToolPermission.ofLdapGroup(ldapGroupId, toolName));
        }
    }

    /**
     * A group that is new is always enabled; an existing one takes the given flag. The members'
     * admin flags follow.
     */
    @Transactional
    public void updateEnableLdapGroup(long ldapGroupId, boolean isNew, boolean enabled) {
        // With isNew true and enabled false the group is still enabled; with isNew false the given
        // flag is used as is.
        readLdapGroup(ldapGroupId).setEnabled(isNew || enabled);
        userService.updateIsAdminAfterGroupPermissionChange();
    }

    private AppUser readUser(Long userId) {
        // Throws IllegalArgumentException with a localized message when no user has this id.
        return userRepository.findById(userId)
                .orElseThrow(() -> new IllegalArgumentException(Messages.message("service_user_not_found", String.valueOf(userId))));
    }

    private LdapGroup readLdapGroup(long ldapGroupId) {
        LdapGroup group = entityManager.find(LdapGroup.class, ldapGroupId);
        if (group == null) {
            throw new IllegalArgumentException(Messages.message("service_ldap_group_not_found", String.valueOf(ldapGroupId)));
        }
        return group;
    }

    /**
     * Keeps the first-seen order and drops null, empty and repeated names; for example {"a", "",
     * "a", "b"} gives [a, b].
     */
    private static Set<String> distinct(String[] toolNames) {
        Set<String> names = new LinkedHashSet<>();
        if (toolNames != null) {
            for (String toolName : toolNames) {
                if (toolName != null && !toolName.isEmpty()) {
                    names.add(toolName);
                }
            }
        }
        return names;
    }

    /**
     * Keeps the repository's order and any repeated names.
     */
    private static List<String> toNames(List<ToolPermission> permissions) {
        List<String> names = new ArrayList<>(permissions.size());
        for (ToolPermission permission : permissions) {
            names.add(permission.getToolName());
        }
        return names;
    }
}

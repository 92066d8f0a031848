/*
 * Serves the user and permission screens with transactional operations that list, create, update
 * and delete local users, directory users, directory groups and Azure groups, converting between
 * client table entries and stored entities. Listing merges converted active users with explicitly
 * stored directory groups into one list of PermissionTableEntry rows. Each save path first loads
 * or creates the principal, then either sets the admin flag or clears it and writes roles, tool
 * names and scopes from the entry. Scopes are diffed by name against what is stored. Directory
 * lookups check the local repository first and only query the directory and persist when nothing
 * is stored.
 */
package com.branovia.vmanage.server.service;

import com.branovia.core.agents.entities.ToolVersionBo;
import com.branovia.core.agents.services.ToolVersionService;
import com.branovia.core.authorization.entities.RoleBo;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.authorization.services.LdapGroupService;
import com.branovia.core.authorization.services.RoleService;
import com.branovia.core.filters.entities.Scope;
import com.branovia.core.filters.services.ScopeService;
import com.branovia.core.ldap.entities.DomainUser;
import com.branovia.core.ldap.services.ActiveDirectoryAccessObject;
import com.branovia.core.ldap.services.LdapServerService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.users.services.LdapUserService;
import com.branovia.core.users.services.NewUserService;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.management.securestrings.services.SecureStringStatic;
import com.branovia.model.AppUser;
import com.branovia.model.LdapGroup;
import com.branovia.model.LdapServer;
import com.branovia.model.LdapUser;
import com.branovia.model.Role;
import com.branovia.model.shared.AppUserType;
import com.branovia.model.shared.Permission;
import com.branovia.model.shared.RefreshEventType;
import com.branovia.model.shared.exceptions.ElementNotFoundException;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.model.shared.exceptions.WeakPasswordException;
import com.branovia.service.ModelChangeInformer;
import com.branovia.vmanage.server.client.model.BadUserNameException;
import com.branovia.vmanage.server.client.model.CLdapGroup;
import com.branovia.vmanage.server.client.model.CLdapUser;
import com.branovia.vmanage.server.client.model.CRole;
import com.branovia.vmanage.server.client.model.CSmartGroup;
import com.branovia.vmanage.server.client.model.CToolPermission;
import com.branovia.vmanage.server.client.model.CUser;
import com.branovia.vmanage.server.client.model.EmailBusyException;
import com.branovia.vmanage.server.client.model.PermissionTableEntry;
import com.branovia.vmanage.server.client.model.UsernameBusyException;
import com.branovia.vmanage.server.client.modules.users.permissions.UserRestriction;
import com.branovia.vmanage.server.gwtrpc.CConvertor;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.RandomStringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.mail.MailException;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class UserGwtServiceTransactional {
    /**
     * Shared source of randomness for the password characters and their shuffle in
     * randomPwGenerator; SecureRandom is thread-safe, so one instance serves all calls.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    /**
     * Older user service that creates and updates AppUser records and ldap-linked users, used next
     * to the newer userService field.
     */
    @Autowired
    private UserService oldUserService;
    @Autowired
    private MailManager mailService;
    /**
     * Copied for each invitation; its text is used as a String.format pattern filled with first
     * name, last name and username, in that order.
     */
    @Autowired
    @Qualifier("templateConfirmationMessage")
    private SimpleMailMessage templateActivationMessage;
    @Autowired
    private ToolVersionService toolVersionService;
    @Autowired
    private ModelChangeInformer modelChangeInformer;
    @Autowired
    private ScopeService scopeService;
    @Autowired
    private NewUserService userService;
    @Autowired
    private LdapGroupService ldapGroupService;
    @Autowired
    private AuthorizationService authorizationService;
    @Autowired
    private LdapServerService ldapServerService;
    @Autowired
    private ActiveDirectoryAccessObject activeDirectory;
    @Autowired
    private LdapUserService ldapUserService;
    @Autowired
    private RoleService roleService;
    @Autowired
    private LdapGwtConverter ldapGwtConverter;
    @Autowired
    private UserGwtConverter userGwtConverter;
    @Autowired
    private SecureStringService secureStringService;

    /**
     * The server is resolved by domain prefix and may be null. A group already stored for that
     * server and name is returned as is; otherwise the directory is searched and a new group is
     * persisted, and a failed search surfaces as an IllegalArgumentException with a localized
     * message.
     */
    @Transactional
    public CLdapGroup testGroupExistenceAndPersist(String samAccountName, String domain) {
        final LdapServer ldapServer = ldapServerService.readByDomainPrefix(domain);
        LdapGroup ldapGroup = findGroupInLocalRepository(ldapServer, samAccountName);
        if (ldapGroup == null) {
            ldapGroup = searchAndPersistLdapGroup(ldapServer, samAccountName, domain);
        }
        return ldapGwtConverter.convert(ldapGroup);
    }

    /**
     * Same local-first pattern as for groups: a stored user is converted directly, and only a
     * missing one triggers a directory lookup and insert.
     */
    @Transactional
    public CLdapUser testUserExistenceAndPersist(DomainUser domainUser) throws IllegalArgumentException {
        LdapUser ldapUser = findUserInLocalRepository(domainUser);

        if (ldapUser == null) {
            try {
                ldapUser = searchAndPersistLdapUser(domainUser);
            } catch (IllegalArgumentException e) {
                // The exception is recognised by its localized message text, so only the "no ldap
                // provided" case is rewritten into a message naming the user and domain; every
                // other IllegalArgumentException is rethrown unchanged.
                if (e.getMessage().equals(Messages.message("ldap_not_provided_for_search"))) {
                    throw new IllegalArgumentException(Messages.message("ldap_user_group_domain_not_found",  domainUser.getUser(), domainUser.getDomain()));
                } else {
                    throw e;
                }
            }
        }
        return CConvertor.convert(ldapUser);
    }

    /**
     * User rows come first and directory group rows are appended after them, so callers see both
     * kinds in one list.
     */
    @Transactional(readOnly = true)
    public List<PermissionTableEntry> getUsers() {
        List<PermissionTableEntry> permissionsTableResults = getLocalAndDomainUsers();
        permissionsTableResults.addAll(getLdapGroups());
        return permissionsTableResults;
    }

    @Transactional
    public void createOrUpdateLocalUser(final PermissionTableEntry permissionTableEntry) throws BadUserNameException, ElementNotFoundException,
            EmailBusyException, UsernameBusyException, PermissionException, WeakPasswordException {
        AppUser appUser = CConvertor.convert(permissionTableEntry.getUser());
        boolean isNewUser = false;
        // A non-null id on the client user means update; a null id means create, and only that
        // path marks the user as new for the invitation.
        if (permissionTableEntry.getUser().getId() != null) {
            oldUserService.updateUser(appUser);
        } else {
            appUser = oldUserService.createUser(appUser);
            isNewUser = true;
        }
        // The client copy is built before permissions are saved, so its roles reflect the state
        // before this call; it supplies the invitation's address and name fields.
        final CUser cUser = userGwtConverter.convert(appUser, getUserRoles(appUser));
        saveAppUserPermissionsRolesAndScopes(permissionTableEntry, appUser);
        if (isNewUser) {
            // Sent only after all permission writes have been issued, and on a separate thread, so
            // mail delivery does not hold up this transaction.
            sendInvitation(cUser);
        }
    }

    /**
     * Admin status is exclusive: for admins only the admin flag is set and roles, tools and scopes
     * are left as they are; for everyone else admin is cleared first and then roles, tool names
     * and scopes are written from the entry.
     */
    private void saveAppUserPermissionsRolesAndScopes(final PermissionTableEntry permissionTableEntry, AppUser appUser) throws PermissionException {
        if (permissionTableEntry.isAdministrator()) {
            authorizationService.updateUserToAdmin(appUser.getId());
        } else {
            authorizationService.updateUserToNotAdmin(appUser.getId());
            setRolesOnUser(permissionTableEntry.getUser().getcRoles(), appUser.getId());
            authorizationService.updateToolsOnUser(appUser.getId(), extractPermittedToolsNames(permissionTableEntry));
            updateScopes(permissionTableEntry, appUser.getId());
        }
    }

    private String[] extractPermittedToolsNames(PermissionTableEntry permissionTableEntry) {
        // distinct() runs on the CToolPermission objects by their equals before mapping to names,
        // so two permission objects that differ in another field but share a tool name can still
        // yield the same name twice.
        return permissionTableEntry.getUser().getToolPermissions().stream().distinct().map(CToolPermission::getToolName).toArray(String[]::new);
    }

    /**
     * Looks the app user up by username and, when none exists, creates one from the directory user
     * using the entry's username and id. Admin and tool rights are applied to the linked ldap user
     * id, while roles and scopes use the app user id.
     */
    @Transactional
    public void createOrUpdateDomainUser(PermissionTableEntry permissionTableEntry) throws PermissionException, BadUserNameException, ElementNotFoundException {
        AppUser appUser = userService.readByUserName(permissionTableEntry.getUser().getUsername());
        if (appUser == null) {
            appUser = userService.createByLdapUser(permissionTableEntry.getUser().getUsername(), permissionTableEntry.getUser().getId());
        }
        long ldapUserId = appUser.getLdapUser().getId();
        if (permissionTableEntry.isAdministrator()) {
            authorizationService.updateLdapUserToAdmin(ldapUserId);
        } else {
            authorizationService.updateLdapUserToNotAdmin(ldapUserId);
            setRolesOnUser(permissionTableEntry.getUser().getcRoles(), appUser.getId());
            authorizationService.updateToolsOnLdapUser(ldapUserId, extractPermittedToolsNames(permissionTableEntry));
            updateScopes(permissionTableEntry, appUser.getId());
        }
        // A new entry is always enabled; an existing one takes the enabled flag sent by the
        // client.
        appUser.setEnabled(permissionTableEntry.isNewUser() || permissionTableEntry.getUser().isEnabled());
        appUser.setApiAccessAllowed(permissionTableEntry.getUser().isApiAccessAllowed());
        // The API key is passed through secureStringService before being stored on the entity.
        appUser.setApiAccessKey(secureStringService.secure(permissionTableEntry.getUser().getApiAccessKey()));
        oldUserService.updateLdapUser(appUser);
    }

    @Transactional
    public void createOrUpdateDomainGroup(final PermissionTableEntry permissionTableEntry) throws PermissionException {
        // For group rows the client user id is the directory group id, so every call below is
        // keyed by it.
        final long groupId = permissionTableEntry.getUser().getId();
        if (permissionTableEntry.isAdministrator()) {
            authorizationService.updateLdapGroupToAdmin(groupId);
        } else {
            authorizationService.updateLdapGroupToNotAdmin(groupId);
            setRolesOnLdapGroup(permissionTableEntry.getUser().getcRoles(), groupId);
            authorizationService.updateToolsOnLdapGroup(groupId, extractPermittedToolsNames(permissionTableEntry));
            updateScopes(permissionTableEntry, groupId);
        }
        // Called after the group's admin flag and permissions have been written, so it works on
        // the updated state.
        userService.updateIsAdminAfterGroupPermissionChange();
        // Whether the group ends up enabled is decided inside authorizationService from the
        // new-entry flag and the client's group-enabled flag.
        authorizationService.updateEnableLdapGroup(groupId, permissionTableEntry.isNewUser(), permissionTableEntry.getUser().isGroupEnabled());
    }

    /**
     * An Azure group is stored as an AppUser of type AZURE_GROUP_OAUTH2. Create versus update is
     * chosen by the presence of an id, while enabling uses the separate new-entry flag; no
     * invitation is sent.
     */
    @Transactional
    public void createOrUpdateAzureGroup(final PermissionTableEntry permissionTableEntry) throws BadUserNameException, ElementNotFoundException,
            EmailBusyException, UsernameBusyException, PermissionException, WeakPasswordException {
        CUser cUser = permissionTableEntry.getUser();
        AppUser appUser = getAppUserForAzureADGroup(cUser, permissionTableEntry.isNewUser());
        if (permissionTableEntry.getUser().getId() != null) {
            oldUserService.updateUser(appUser);
        } else {
            appUser = oldUserService.createUser(appUser);
        }
        saveAppUserPermissionsRolesAndScopes(permissionTableEntry, appUser);
    }

    private AppUser getAppUserForAzureADGroup(CUser cUser, boolean newUser) {
        AppUser appUser = new AppUser();
        appUser.setId(cUser.getId());
        appUser.setEmail(cUser.getAzureGroupID() + "fake_email@fake.com");
        appUser.setFirstName(cUser.getAzureGroupName());
        appUser.setLastName("");
        appUser.setUsername(cUser.getAzureGroupID());
        String password = randomPwGenerator();
        appUser.setPassword(password);
        appUser.setApiAccessAllowed(cUser.isApiAccessAllowed());
        appUser.setApiAccessKey(SecureStringStatic.secure(cUser.getApiAccessKey()));
        appUser.setLdapAuth(false);
        appUser.setType(AppUserType.AZURE_GROUP_OAUTH2);
        if (newUser) {
            appUser.setEnabled(true);
        } else {
            appUser.setEnabled(cUser.isGroupEnabled());
        }

        return appUser;
    }

    private String randomPwGenerator() {
        // Twenty characters; start and end of 0 mean the whole character range filtered down to
        // letters and digits.
        String alphanumericChar = RandomStringUtils.random(20, 0, 0, true, true, null, SECURE_RANDOM);
        // Two characters from code points 33 up to but not including 47, that is ASCII punctuation
        // from '!' to '.'.
        String specialChar = RandomStringUtils.random(2, 33, 47, false, false, null, SECURE_RANDOM);
        // The 22 characters are split into single-character strings so they can be shuffled;
        // otherwise the two punctuation characters would always sit at the end.
        List<String> chars = alphanumericChar.concat(specialChar).chars().mapToObj(Character::toString).collect(Collectors.toList());
        Collections.shuffle(chars, SECURE_RANDOM);
        // Joins the shuffled characters back into one 22-character password.
        return chars.stream().collect(StringBuilder::new, StringBuilder::append, StringBuilder::append).toString();
    }

    /**
     * Rights are removed first and the user-side cleanup runs afterwards, both in one transaction.
     */
    @Transactional
    public void deleteLdapGroup(Long id) {
        ldapGroupService.deleteAllRights(id);
        userService.clearAfterLdapGroupDeleting();
    }

    @Transactional
    public void deleteUser(Long id) throws IllegalArgumentException {
        // The currently logged-in user is passed along with the id, so the service knows who is
        // performing the delete.
        userService.delete(id, authorizationService.readLoggedInUser());
    }

    /**
     * Admins get an empty set. Other users get every role returned with inheritance, each marked
     * as inherited or not.
     */
    public Set<CRole> getUserRoles(AppUser appUser) {
        Set<CRole> cRoles = new HashSet<>();
        if (!authorizationService.isAdmin(appUser)) {
            for (RoleBo role : roleService.readByUserWithInheritance(appUser)) {
                cRoles.add(convert(role));
            }
        }
        return cRoles;
    }

    private CRole convert(RoleBo roleBo) {
        CRole cRole = convert(roleBo.getRole());
        cRole.setInherited(roleBo.isInherited());
        return cRole;
    }

    private CRole convert(Role role) {
        CRole cRole = new CRole();
        cRole.setId(role.getId());
        cRole.setName(role.getName());
        cRole.setPermissions(role.getPermissions());
        return cRole;
    }

    private LdapGroup findGroupInLocalRepository(final LdapServer ldapServer, String groupSamAccountName) {
        return ldapGroupService.readByLdapAndName(ldapServer, groupSamAccountName);
    }

    /**
     * An IllegalArgumentException from the directory becomes "domain not found" when no server
     * matched and "name not found" otherwise; a null result also becomes "name not found". The
     * group is stored under the name the directory returned, not the requested one.
     */
    private LdapGroup searchAndPersistLdapGroup(final LdapServer ldapServer, String name, String domainName) {
        LdapGroup ldapGroup;
        try {
            ldapGroup = activeDirectory.getLdapGroupByName(ldapServer, name);
        } catch (IllegalArgumentException e) {
            String message;
            if (ldapServer == null) {
                message = Messages.message("ldap_user_group_domain_not_found", name, domainName);
            } else {
                message = Messages.message("ldap_user_group_name_not_found", name, domainName);
            }
            throw new IllegalArgumentException(message);
        }
        if (ldapGroup == null) {
            throw new IllegalArgumentException(Messages.message("ldap_user_group_name_not_found", name, domainName));
        }
        return ldapGroupService.create(ldapServer, ldapGroup.getName());
    }

    private LdapUser findUserInLocalRepository(DomainUser domainUser) {
        // If no server matches the domain prefix, nothing is stored: the directory search reports it.
        final LdapServer ldapServer = ldapServerService.readByDomainPrefix(domainUser.getFullDomain());
        if (ldapServer == null) {
            return null;
        }
        LdapUser ldapUser = null;
        // The account style picks the lookup key: PRINCIPAL uses the login as principal name, SAM
        // uses the user part, and DN uses the login as distinguished name.
        switch (domainUser.getAccountStyle()) {
            case PRINCIPAL:
                ldapUser = ldapUserService.readByUserPrincipalName(ldapServer.getId(), domainUser.getLogin());
                if (ldapUser != null) {
                    break;
                }
                // not found by principal name: fall through to the SAM account name lookup
            case SAM:
                ldapUser = ldapUserService.readBySamAccountName(ldapServer.getId(), domainUser.getUser());
                break;
            case DN:
                ldapUser = ldapUserService.readByDistinguishedName(ldapServer.getId(), domainUser.getLogin());
                break;
            // Any other style returns null, which sends the caller to the directory search.
            default:
                break;
        }
        return ldapUser;
    }

    /**
     * The server is resolved again from the domain; getAndVerify may throw
     * IllegalArgumentException, which testUserExistenceAndPersist translates. The object returned
     * is the one from the directory, not one read back from storage.
     */
    private LdapUser searchAndPersistLdapUser(DomainUser domainUser) {
        final LdapServer ldapServer = ldapServerService.readByDomainPrefix(domainUser.getFullDomain());
        LdapUser ldapUser = activeDirectory.getAndVerify(domainUser, ldapServer);
        ldapUserService.createIfNotDuplicate(ldapServer.getId(), ldapUser);
        return ldapUser;
    }

    /**
     * Builds one row per converted user, with tools read by user id. For group-kind restrictions
     * the group-enabled flag mirrors the user's enabled flag, so group rows read the same field as
     * domain groups.
     */
    private List<PermissionTableEntry> getLocalAndDomainUsers() {
        List<PermissionTableEntry> usersTable = new ArrayList<>();
        List<CUser> cUsers = readAllUsersWithScopes();
        for (CUser currentUser : cUsers) {
            PermissionTableEntry permissionTableEntry = new PermissionTableEntry();
            permissionTableEntry.setUser(currentUser);
            permissionTableEntry.setUserRestriction(getUserRestriction(currentUser.getAppUserType()));
            permissionTableEntry.setAdministrator(currentUser.isAdmin());
            permissionTableEntry.getUser().setTools(toCToolPermission(toolVersionService.readByUserId(permissionTableEntry.getUser().getId())));
            if (permissionTableEntry.getUserRestriction().isGroup()) {
                permissionTableEntry.getUser().setGroupEnabled(currentUser.isEnabled());
            }
            usersTable.add(permissionTableEntry);
        }
        return usersTable;
    }

    /**
     * A null type and any type not listed fall back to LOCAL_USERS.
     */
    private UserRestriction getUserRestriction(AppUserType appUserType) {
        if (appUserType == null) {
            return UserRestriction.LOCAL_USERS;
        }
        UserRestriction result;
        switch (appUserType) {
            case LOCAL_USER:
                result = UserRestriction.LOCAL_USERS;
                break;
            case LDAP_AUTH:
                result = UserRestriction.DOMAIN_USERS;
                break;
            case AZURE_GROUP_OAUTH2:
                result = UserRestriction.AZURE_GROUPS;
                break;
            default:
                result = UserRestriction.LOCAL_USERS;
        }
        return result;
    }

    /**
     * Only active users are read, and a user whose username is exactly "Policy Manager" is left
     * out. Each kept user costs separate reads for scopes, roles and admin status.
     */
    private List<CUser> readAllUsersWithScopes() {
        List<AppUser> allActiveUsers = userService.readActive();
        List<CUser> result = new ArrayList<>(allActiveUsers.size());
        for (AppUser user : allActiveUsers) {
            if (!"Policy Manager".equals(user.getUsername())) {
                final Collection<Scope> userScopes = scopeService.readByUserId(user.getId());
                final CUser currentCUser = userGwtConverter.convert(user, getUserRoles(user));
                currentCUser.setSmartGroups(convertScopesToSmartGroups(userScopes));
                currentCUser.setAdmin(authorizationService.isAdmin(user));
                result.add(currentCUser);
            }
        }
        return result;
    }

    /**
     * Only explicitly stored groups are listed. Each is wrapped in a CUser whose id is the group
     * id and whose username is the group's full name, with DOMAIN_GROUPS restriction. Its roles
     * are converted without inheritance flags.
     */
    private List<PermissionTableEntry> getLdapGroups() {
        List<PermissionTableEntry> usersTable = new ArrayList<>();
        for (LdapGroup ldapGroup : ldapGroupService.readAllExplicit()) {
            final CLdapGroup cLdapGroup = ldapGwtConverter.convert(ldapGroup);
            final CUser currentCuser = new CUser();
            final PermissionTableEntry permissionTableEntry = new PermissionTableEntry();
            permissionTableEntry.setUserRestriction(UserRestriction.DOMAIN_GROUPS);
            permissionTableEntry.setAdministrator(ldapGroup.isAdmin());
            currentCuser.setId(cLdapGroup.getId());
            currentCuser.setUsername(cLdapGroup.getFullName());
            currentCuser.setGroupEnabled(cLdapGroup.isEnabled());
            permissionTableEntry.setUser(currentCuser);

            final Collection<Scope> groupScopes = scopeService.readByGroupId(cLdapGroup.getId());
            currentCuser.setSmartGroups(convertScopesToSmartGroups(groupScopes));
            currentCuser.setTools(toCToolPermission(toolVersionService.readByGroupId(cLdapGroup.getId())));
            currentCuser.setcRoles(new HashSet<>(convert(ldapGroup.getRoles())));

            usersTable.add(permissionTableEntry);
        }
        return usersTable;
    }

    /**
     * Collected into a set, so permissions that are equal merge into one.
     */
    private Collection<CToolPermission> toCToolPermission(Collection<ToolVersionBo> toolVersionBos) {
        return toolVersionBos.stream().map(tool -> new CToolPermission()
                .setInherited(tool.isInherited())
                .setToolName(tool.getName())).collect(Collectors.toSet());
    }

    private Set<CSmartGroup> convertScopesToSmartGroups(Collection<Scope> scopes) {
        final Set<CSmartGroup> smartGroups = new HashSet<>(scopes.size());
        for (Scope scope : scopes) {
            final CSmartGroup cSmartGroup = new CSmartGroup();
            cSmartGroup.setId(scope.getId());
            cSmartGroup.setName(scope.getName());
            cSmartGroup.setInherited(scope.isInherited());
            smartGroups.add(cSmartGroup);
        }
        return smartGroups;
    }

    /**
     * Diffs by name. A stored scope that is not inherited and is missing from the requested groups
     * goes to the unscope list; inherited stored scopes are never removed here. The scope list
     * holds every non-inherited requested group, including ones already stored. Example: stored
     * {A, B inherited, C} and requested {A, D} give unscope [C] and scope [A, D].
     */
    private SmartFiltersToScope getScopes(Collection<Scope> storedScopes, Set<CSmartGroup> updatedGroups) {
        final SmartFiltersToScope smartFiltersToScope = new SmartFiltersToScope();
        final List<String> toUnscoped = new ArrayList<>();
        for (Scope storedScope : storedScopes) {
            CSmartGroup foundSmartGroup = isScopeExist(storedScope, updatedGroups);
            if (foundSmartGroup == null) {
                if (!storedScope.isInherited()) {
                    toUnscoped.add(storedScope.getName());
                }
            }
        }
        smartFiltersToScope.setToBeScoped(getUpdatedScoped(updatedGroups));
        smartFiltersToScope.setToUnscope(toUnscoped);
        return smartFiltersToScope;
    }

    /**
     * Skipped entirely when the client user holds MANAGE_GLOBAL_SMART_GROUPS. Group rows use the
     * entry's user id and ignore the id argument; all other rows use the id argument.
     */
    private void updateScopes(final PermissionTableEntry permissionTableEntry, long id) throws PermissionException {
        if (!permissionTableEntry.getUser().getPermissions().contains(Permission.MANAGE_GLOBAL_SMART_GROUPS)) {

            if (permissionTableEntry.getUserRestriction().equals(UserRestriction.DOMAIN_GROUPS)) {
                final Collection<Scope> storedScopes = scopeService.readByGroupId(permissionTableEntry.getUser().getId());
                final SmartFiltersToScope smartFiltersToScope = getScopes(storedScopes, permissionTableEntry.getUser().getSmartGroups());
                newUpdateGroupScopes(permissionTableEntry.getUser().getId(), smartFiltersToScope);
            } else {
                final Collection<Scope> storedScopes = scopeService.readByUserId(id);
                final SmartFiltersToScope smartFiltersToScope = getScopes(storedScopes, permissionTableEntry.getUser().getSmartGroups());
                newUpdateUserScopes(id, smartFiltersToScope);
            }
        }
    }

    /**
     * Additions are applied before removals, then a SMART_GROUPS refresh event is published; the
     * group path publishes none.
     */
    private void newUpdateUserScopes(final long userId, SmartFiltersToScope smartGroupsToScope) {
        scopeService.addOnUser(userId, smartGroupsToScope.getToBeScoped());
        scopeService.deleteFromUser(userId, smartGroupsToScope.getToUnscope());
        modelChangeInformer.modelChanged(RefreshEventType.SMART_GROUPS);
    }

    /**
     * An IllegalArgumentException from the scope service is rethrown as a PermissionException with
     * the same message, which the callers declare.
     */
    private void newUpdateGroupScopes(final long groupId, SmartFiltersToScope smartGroupsToScope) throws PermissionException {
        try {
            scopeService.addOnGroup(groupId, smartGroupsToScope.getToBeScoped());
            scopeService.deleteFromGroup(groupId, smartGroupsToScope.getToUnscope());
        } catch (IllegalArgumentException ex) {
            throw new PermissionException(ex.getMessage());
        }
    }

    /**
     * Linear search by exact name; returns the first match, or null when the name is absent.
     */
    private CSmartGroup isScopeExist(final Scope storedScope, final Set<CSmartGroup> updatedGroups) {
        CSmartGroup foundSmartGroup = null;
        for (CSmartGroup cSmartGroup : updatedGroups) {
            if (cSmartGroup.getName().equals(storedScope.getName())) {
                foundSmartGroup = cSmartGroup;
                break;
            }
        }
        return foundSmartGroup;
    }

    private List<String> getUpdatedScoped(final Set<CSmartGroup> updatedGroups) {
        final List<String> toBeScoped = new ArrayList<>();
        for (CSmartGroup cSmartGroup : updatedGroups) {
            if (!cSmartGroup.isInherited()) {
                toBeScoped.add(cSmartGroup.getName());
            }
        }
        return toBeScoped;
    }

    /**
     * The mail is built and sent on a new thread, so the caller never waits for it. A
     * MailException is swallowed, so delivery failures do not reach the caller.
     */
    private void sendInvitation(final CUser user) {
        final Thread thread = new Thread(() -> {
            final SimpleMailMessage message = new SimpleMailMessage(templateActivationMessage);
            message.setTo(user.getEmail());
            // A null template text gives an empty body; otherwise the template is filled with
            // first name, last name and username.
            message.setText(String.format(message.getText() == null ? "" : message.getText(), user.getFirstName(), user.getLastName(), user.getUsername()));
            try {
                mailService.send(message);
            } catch (MailException e) {
                // ignore
            }
        });
        thread.start();
    }

    /**
     * Holds the names to add and to remove for one scope update. Both default to empty lists, so
     * the getters return empty arrays when a list was never set.
     */
    private static class SmartFiltersToScope {
        private Collection<String> toBeScoped = Collections.emptyList();
        private Collection<String> toUnscope = Collections.emptyList();

        public String[] getToBeScoped() {
            return toBeScoped.toArray(new String[] {});
        }

        public void setToBeScoped(Collection<String> toBeScoped) {
            this.toBeScoped = toBeScoped;
        }

        public String[] getToUnscope() {
            return toUnscope.toArray(new String[] {});
        }

        public void setToUnscope(Collection<String> toUnscope) {
            this.toUnscope = toUnscope;
        }
    }


    private void setRolesOnUser(Collection<CRole> roles, final long userId) {
        userService.updateRoles(userId, getRolesIds(roles));
    }

    private void setRolesOnLdapGroup(Collection<CRole> roles, final long ldapGroupId) {
        ldapGroupService.updateRoles(ldapGroupId, getRolesIds(roles));
    }

    /**
     * Copies the roles into a list so they can be indexed; the id order follows the collection's
     * iteration order.
     */
    private long[] getRolesIds(Collection<CRole> roles) {
        List<CRole> roleList = new ArrayList<>(roles);
        long[] roleIds = new long[roles.size()];
        for (int i = 0; i < roles.size(); i++) {
            roleIds[i] = roleList.get(i).getId();
        }
        return roleIds;
    }
    /**
     * Converts plain roles, so the inherited flag is never set here; getLdapGroups uses it for
     * group roles.
     */
    public Collection<CRole> convert(Collection<Role> roles) {
        Collection<CRole> result = new ArrayList<>(roles.size());
        for (Role role : roles) {
            result.add(convert(role));
        }
        return result;
    }
}

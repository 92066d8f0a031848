package com.branovia.core.users.services;

import com.branovia.core.authorization.repositories.LdapUserAdminRepository;
import com.branovia.core.authorization.repositories.ToolPermissionRepository;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.users.entities.UserLicenceAcceptance;
import com.branovia.core.users.repositories.AppUserRepository;
import com.branovia.core.users.repositories.UserLicenceAcceptanceRepository;
import com.branovia.model.AppUser;
import com.branovia.model.LdapGroup;
import com.branovia.model.LdapServer;
import com.branovia.model.LdapUser;
import com.branovia.model.Role;
import com.branovia.model.shared.AppUserType;
import com.branovia.model.shared.exceptions.ElementNotFoundException;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The users of the server: lookups (it is the login's user details service), licence
 * acceptance, users made from directory accounts and Azure AD logins, roles, deletion.
 */
@Service("userDetailsService")
public class NewUserService implements UserDetailsService {

    private static final Logger log = LoggerFactory.getLogger(NewUserService.class);

    /** OIDC claims that may carry the user name of an Azure AD login, in order of preference. */
    private static final String[] AZURE_USERNAME_CLAIMS = {"preferred_username", "upn", "unique_name", "email", "name", "sub"};

    @Autowired
    private AppUserRepository userRepository;

    @Autowired
    private UserLicenceAcceptanceRepository licenceAcceptanceRepository;

    @Autowired
    private LdapUserAdminRepository ldapUserAdminRepository;

    @Autowired
    private ToolPermissionRepository toolPermissionRepository;

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Any stored user by name, enabled or not (the login checks that); its authorities are
     * loaded.
     */
    @Override
    @Transactional(readOnly = true)
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        AppUser user = readByUserName(username);
        if (user == null) {
            throw new UsernameNotFoundException("No user named " + username);
        }
        return user;
    }

    /**
     * The user of that name, or null; its authorities are loaded.
     */
    @Transactional(readOnly = true)
    public AppUser readByUserName(String username) {
        if (username == null) {
            return null;
        }
        AppUser user = userRepository.findByUsername(username);
        if (user != null) {
            // Called for its side effect: read inside the transaction, the authorities can still
            // be used after the user leaves it.
            user.getAuthorities();
        }
        return user;
    }

    /**
     * All users, by name.
     */
    @Transactional(readOnly = true)
    public List<AppUser> readActive() {
        return userRepository.findAllByOrderByUsernameAsc();
    }

    /**
     * Records now as the last login of the user of that name, if it is stored.
     */
    @Transactional
    public void recordLogin(String username) {
        AppUser user = username == null ? null : userRepository.findByUsername(username);
        if (user != null) {
            // The user is managed, so the new time is written at commit. An unknown name is
            // ignored.
            user.setLastLogin(new Date());
        }
    }

    @Transactional
    public void acceptLicense(AppUser user) {
        if (user == null || user.getId() == null) {
            throw new IllegalArgumentException("No user to accept the licence agreement");
        }
        // Accepting again keeps the first acceptance and its time.
        if (!licenceAcceptanceRepository.existsById(user.getId())) {
            licenceAcceptanceRepository.save(new UserLicenceAcceptance(user.getId(), Instant.now()));
            log.info("User {} accepted the licence agreement", user.getUsername());
        }
    }

    @Transactional(readOnly = true)
    public boolean isLicenseAccepted(AppUser user) {
        return user != null && user.getId() != null && licenceAcceptanceRepository.existsById(user.getId());
    }

    /**
     * A new enabled user for a directory account that is stored already.
     */
    @Transactional
    public AppUser createByLdapUser(String username, Long ldapUserId) throws ElementNotFoundException {
        // A null id gives the same not-found error as an unknown one.
        LdapUser ldapUser = ldapUserId == null ? null : entityManager.find(LdapUser.class, ldapUserId);
        if (ldapUser == null) {
            throw new ElementNotFoundException(Messages.message("service_ldap_user_not_found", String.valueOf(ldapUserId)));
        }
        AppUser user = new AppUser();
        user.setUsername(username);
        user.setFirstName(ldapUser.getDisplayName());
        // the display name is the whole name; the Users screen shows first and last name together
        user.setLastName("");
        user.setLdapUser(ldapUser);
        user.setLdapAuth(true);
        user.setType(AppUserType.LDAP_AUTH);
        user.setEnabled(true);
        // Users made from directory accounts get no REST API access until it is granted.
        user.setApiAccessAllowed(false);
        return userRepository.save(user);
    }

    /**
     * The local user of an Azure AD login, made or brought up to date from the token's claims:
     * it gets the admin flag and the roles of its enabled groups (given first the one that ranks
     * highest). It has no password, so it can only log in through Azure AD.
     */
    @Transactional
    public AppUser createOrUpdateAzureUser(Map<String, Object> attributes, List<AppUser> assignedGroups) {
        String username = readClaim(attributes, AZURE_USERNAME_CLAIMS);
        if (username == null) {
            throw new IllegalArgumentException("The Azure AD login carries no user name");
        }
        AppUser user = userRepository.findByUsername(username);
        // A new user gets no password here, so it can only log in through Azure AD.
        if (user == null) {
            user = new AppUser();
            user.setUsername(username);
            user.setType(AppUserType.LOCAL_USER);
            user.setLdapAuth(false);
            user.setApiAccessAllowed(false);
        }
        String email = readClaim(attributes, "email");
        // A missing email claim keeps the stored address.
        if (email != null) {
            user.setEmail(email);
        }
        String firstName = readClaim(attributes, "given_name");
        String lastName = readClaim(attributes, "family_name");
        // The full "name" is used only when both given and family name are missing, and it goes
        // whole into the first name. When only family_name is present, the first name is
        // overwritten with null.
        if (firstName == null && lastName == null) {
            firstName = readClaim(attributes, "name");
        }
        user.setFirstName(firstName);
        user.setLastName(lastName == null ? "" : lastName);
        // Enabled at every login, so a user disabled locally is enabled again by its next Azure AD
        // login.
        user.setEnabled(true);
        boolean admin = false;
        Set<Role> roles = new HashSet<>();
        // Admin comes from the groups as passed, roles from their stored copies. A group without
        // an id or not stored adds admin but no roles. Roles are joined from all groups, so their
        // order does not change the result.
        for (AppUser group : assignedGroups) {
            admin |= group.isAdmin();
            AppUser storedGroup = group.getId() == null ? null : userRepository.findById(group.getId()).orElse(null);
            if (storedGroup != null) {
                roles.addAll(storedGroup.getRoles());
            }
        }
        user.setAdmin(admin);
        // The roles are replaced, not added to, so roles given to this user by hand are lost at
        // its next login.
        user.setRoles(roles);
        user.setLastLogin(new Date());
        AppUser saved = userRepository.save(user);
        saved.getAuthorities();
        return saved;
    }

    /**
     * Deletes a user; a user cannot delete itself.
     */
    @Transactional
    public void delete(Long id, AppUser loggedInUser) {
        AppUser user = id == null ? null : userRepository.findById(id).orElse(null);
        if (user == null) {
            throw new IllegalArgumentException(Messages.message("service_user_not_found", String.valueOf(id)));
        }
        // Compared by id, so another copy of the same user still counts as the same.
        if (loggedInUser != null && user.getId().equals(loggedInUser.getId())) {
            throw new IllegalArgumentException(Messages.message("service_cannot_delete_yourself"));
        }
        deleteUser(user);
    }

    /**
     * Deletes the users of the directory accounts of an LDAP server, before the server itself is
     * removed; refused when the logged-in user is one of them.
     */
    @Transactional
    public void deleteByLdap(LdapServer ldapServer, AppUser loggedInUser) {
        List<AppUser> users = userRepository.findByLdapUser_LdapServer(ldapServer);
        // Every user is checked before any is deleted, so either all of them go or none.
        for (AppUser user : users) {
            if (loggedInUser != null && user.getId().equals(loggedInUser.getId())) {
                throw new IllegalArgumentException(Messages.message("service_cannot_delete_own_directory"));
            }
        }
        for (AppUser user : users) {
            deleteUser(user);
        }
    }

    @Transactional
    public void updateRoles(long userId, long[] roleIds) {
        AppUser user = userRepository.findById(userId)
                .orElseThrow(() -> new IllegalArgumentException(Messages.message("service_user_not_found", String.valueOf(userId))));
        Set<Role> roles = new HashSet<>();
        // An empty array clears all roles. One unknown id refuses the whole change before the user
        // is touched, and repeated ids collapse into one role.
        for (long roleId : roleIds) {
            Role role = entityManager.find(Role.class, roleId);
            if (role == null) {
                throw new IllegalArgumentException(Messages.message("service_role_not_found", String.valueOf(roleId)));
            }
            roles.add(role);
        }
        user.setRoles(roles);
    }

    /**
     * Brings the stored admin flag of every domain user up to date: a domain user is admin when
     * it was made admin in person or when one of its enabled groups is an admin group.
     */
    @Transactional
    public void updateIsAdminAfterGroupPermissionChange() {
        // Pending changes are written first, so the queries below see them.
        entityManager.flush();
        for (AppUser user : userRepository.findAll()) {
            // Only users with a directory account; the admin flag of local users is left alone.
            if (user.getLdapUser() != null) {
                user.setAdmin(isDomainUserAdmin(user));
            }
        }
    }

    /**
     * After a group has lost its rights: drops the users' memberships of groups that give nothing
     * any more (no admin flag, no role, no tool), and updates the admin flags.
     */
    @Transactional
    public void clearAfterLdapGroupDeleting() {
        // Pending changes are written first, so the group and tool queries below see them.
        entityManager.flush();
        for (AppUser user : userRepository.findAll()) {
            List<LdapGroup> groups = user.getGroups();
            if (groups != null && !groups.isEmpty()) {
                List<LdapGroup> kept = new ArrayList<>();
                for (LdapGroup group : groups) {
                    // A group is kept when it gives admin, a role or a tool permission; whether it
                    // is enabled does not matter here.
                    if (group.isAdmin() || !group.getRoles().isEmpty()
                            || !toolPermissionRepository.findByLdapGroupId(group.getId()).isEmpty()) {
                        kept.add(group);
                    }
                }
                // Memberships are set only when some group was dropped.
                if (kept.size() != groups.size()) {
                    user.setGroups(kept);
                }
            }
        }
        // Run after the memberships are dropped, so the admin flags take them into account.
        updateIsAdminAfterGroupPermissionChange();
    }

    private boolean isDomainUserAdmin(AppUser user) {
        // Admin rights given to the person are stored by the directory account's id.
        if (ldapUserAdminRepository.existsById(user.getLdapUser().getId())) {
            return true;
        }
        if (user.getGroups() != null) {
            for (LdapGroup group : user.getGroups()) {
                // Only enabled groups make a user admin.
                if (group.isEnabled() && group.isAdmin()) {
                    return true;
                }
            }
        }
        return false;
    }

    private void deleteUser(AppUser user) {
        // Rows that refer to the user go first, since a restore key cannot exist without its user.
        licenceAcceptanceRepository.findById(user.getId()).ifPresent(licenceAcceptanceRepository::delete);
        toolPermissionRepository.deleteByUserId(user.getId());
        // A bulk delete: it goes straight to the database and does not update ChangePasswordKey
        // entities already loaded.
        entityManager.createQuery("delete from ChangePasswordKey k where k.user = :user")
                .setParameter("user", user).executeUpdate();
        userRepository.delete(user);
        log.info("User {} deleted", user.getUsername());
    }

    private static String readClaim(Map<String, Object> attributes, String... names) {
        if (attributes == null) {
            return null;
        }
        for (String name : names) {
            Object value = attributes.get(name);
            // An empty value counts as absent; values that are not strings are read through
            // toString.
            if (value != null && !value.toString().isEmpty()) {
                return value.toString();
            }
        }
        return null;
    }
}

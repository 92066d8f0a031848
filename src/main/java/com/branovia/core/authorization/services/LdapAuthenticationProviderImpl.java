package com.branovia.core.authorization.services;

import com.branovia.commons.jpa.TransactionalExecutor;
import com.branovia.core.filters.services.ScopeService;
import com.branovia.core.ldap.entities.DomainUser;
import com.branovia.core.ldap.services.ActiveDirectoryAccessObject;
import com.branovia.core.ldap.services.LdapServerService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.users.services.LdapUserService;
import com.branovia.core.users.services.NewUserService;
import com.branovia.model.AppUser;
import com.branovia.model.LdapGroup;
import com.branovia.model.LdapServer;
import com.branovia.model.LdapUser;
import com.branovia.model.shared.exceptions.ElementNotFoundException;

import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

/**
 * Logs in the users of a domain ("user@domain", "DOMAIN\\user" or a distinguished name) with their
 * directory password, through the LDAP server of the domain.
 * <p>
 * A name that is no domain account, or whose domain has no enabled LDAP server, or that its
 * directory does not know, is left to the next provider. Otherwise the directory must accept the
 * password, and the user must belong to an enabled group that has rights or have rights of its
 * own (a domain user added in person); the user (made on its first login through a group) gets
 * the groups it belongs to now, and so their roles and admin flag.
 */
public class LdapAuthenticationProviderImpl implements AuthenticationProvider {

    private static final Logger log = LoggerFactory.getLogger(LdapAuthenticationProviderImpl.class);

    @Autowired
    private LdapServerService ldapServerService;

    @Autowired
    private ActiveDirectoryAccessObject activeDirectory;

    @Autowired
    private LdapUserService ldapUserService;

    @Autowired
    private LdapGroupService ldapGroupService;

    @Autowired
    private NewUserService userService;

    @Autowired
    private AuthorizationService authorizationService;

    @Autowired
    private ScopeService scopeService;

    @Autowired
    private TransactionalExecutor txExecutor;

    @PersistenceContext
    private EntityManager entityManager;

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        DomainUser domainUser = new DomainUser(authentication.getName());
        if (!domainUser.build()) {
            return null;
        }
        LdapServer ldapServer = ldapServerService.readByDomainPrefix(domainUser.getFullDomain());
        if (ldapServer == null || !Boolean.TRUE.equals(ldapServer.getEnabled())) {
            return null;
        }
        String password = authentication.getCredentials() == null ? null : authentication.getCredentials().toString();
        LdapUser directoryUser;
        List<String> groupNames;
        try {
            directoryUser = activeDirectory.findUser(ldapServer, domainUser);
            if (directoryUser == null) {
                return null;
            }
            if (!activeDirectory.checkPassword(ldapServer, directoryUser.getDistinguishedName(), password)) {
                throw new BadCredentialsException("Bad credentials");
            }
            groupNames = activeDirectory.readGroupNames(ldapServer, directoryUser);
        } catch (NamingException e) {
            log.warn("Directory of {} not usable for the login of {}: {}", ldapServer.getDomain(), domainUser, e.toString());
            throw new AuthenticationServiceException(Messages.message("ldap_connection_failed", ldapServer.getDomain(), e.toString()), e);
        }
        AppUser user;
        try {
            user = txExecutor.invoke(() -> readOrCreateUser(ldapServer, directoryUser, groupNames));
        } catch (ElementNotFoundException e) {
            throw new AuthenticationServiceException(e.getMessage(), e);
        }
        log.info("Domain user {} logged in", user.getUsername());
        UsernamePasswordAuthenticationToken result = new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities());
        result.setDetails(authentication.getDetails());
        return result;
    }

    /**
     * The user of the directory account, with the enabled explicit groups it belongs to now. A
     * user with none of them and no rights of its own cannot log in.
     */
    private AppUser readOrCreateUser(LdapServer ldapServer, LdapUser directoryUser, List<String> groupNames) throws ElementNotFoundException {
        List<LdapGroup> groups = ldapGroupService.readEnabledExplicit(ldapServer, groupNames);
        LdapUser ldapUser = ldapUserService.createIfNotDuplicate(ldapServer.getId(), directoryUser);
        List<AppUser> users = entityManager.createQuery("select u from AppUser u where u.ldapUser.id = :ldapUserId order by u.id", AppUser.class)
                .setParameter("ldapUserId", ldapUser.getId()).getResultList();
        AppUser user;
        if (!users.isEmpty()) {
            user = users.get(0);
            if (!user.isEnabled()) {
                throw new DisabledException("User is disabled");
            }
        } else if (!groups.isEmpty()) {
            user = userService.createByLdapUser(userName(ldapServer, ldapUser), ldapUser.getId());
        } else {
            throw new DisabledException(Messages.message("gwtrpc_ldap_user_disabled"));
        }
        user.setGroups(new ArrayList<>(groups));
        userService.updateIsAdminAfterGroupPermissionChange();
        if (groups.isEmpty() && !hasOwnRights(user)) {
            throw new DisabledException(Messages.message("gwtrpc_ldap_user_disabled"));
        }
        user.getAuthorities();
        return user;
    }

    /**
     * Whether the user was given something itself (admin flag, a role, a tool or a scope), as a
     * domain user added in person is; a user made at a login through its groups has nothing of its
     * own.
     */
    private boolean hasOwnRights(AppUser user) {
        return user.isAdmin() || !user.getRoles().isEmpty()
                || !authorizationService.readToolNamesOfUser(user.getId()).isEmpty()
                || scopeService.readByUserId(user.getId()).stream().anyMatch(scope -> !scope.isInherited());
    }

    /**
     * The name of a user made at its first login: its user principal name, or else account@domain.
     */
    private static String userName(LdapServer ldapServer, LdapUser ldapUser) {
        if (ldapUser.getUserPrincipalName() != null && !ldapUser.getUserPrincipalName().isEmpty()) {
            return ldapUser.getUserPrincipalName();
        }
        return ldapUser.getSamAccountName() + "@" + ldapServer.getDomain();
    }

    @Override
    public boolean supports(Class<?> authentication) {
        return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);
    }
}

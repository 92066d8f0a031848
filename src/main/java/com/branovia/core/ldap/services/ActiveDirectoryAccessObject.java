/*
 * Looks up accounts and groups in an LDAP directory and tests binds against it, opening a fresh
 * DirContext for each public call and closing it in a finally block. Searches bind as the server's
 * stored account, whose password is read through SecureStringService; checkPassword binds as the
 * account being checked instead. Search bases come from the server's configured base DNs, or are
 * derived from its domain when those are blank. getAndVerify, getLdapGroupByName and
 * testConnection turn a NamingException into an IllegalArgumentException with a localized message,
 * while findUser, checkPassword and readGroupNames pass it to the caller.
 */
package com.branovia.core.ldap.services;

import com.branovia.core.ldap.entities.DomainUser;
import com.branovia.core.ldap.utils.ActiveDirectoryUtils;
import com.branovia.core.ldap.utils.TrustAllSslSocketFactory;
import com.branovia.core.localization.services.Messages;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.management.settings.entities.SProperty;
import com.branovia.management.settings.services.SettingsService;
import com.branovia.model.LdapGroup;
import com.branovia.model.LdapServer;
import com.branovia.model.LdapUser;
import com.branovia.model.shared.SettingsKeys;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Reads users and groups from the directory of an LDAP server (Active Directory, or any LDAP
 * directory with person entries and groups of names) and checks users' passwords by binding as
 * them. The server's bind account is used for the searches.
 * <p>
 * An account is found by its Active Directory attributes (sAMAccountName, userPrincipalName) or,
 * in other directories, by uid; a group by sAMAccountName or cn.
 */
@Service
public class ActiveDirectoryAccessObject {

    private static final Logger log = LoggerFactory.getLogger(ActiveDirectoryAccessObject.class);

    private static final String CONNECT_TIMEOUT_MILLIS = "10000";
    private static final String READ_TIMEOUT_MILLIS = "30000";

    /**
     * USER_CLASS_FILTER is combined with every account condition. GROUP_CLASS_FILTER admits Active
     * Directory groups and both standard LDAP group classes. The attribute arrays limit what the
     * directory returns, and toLdapUser and groupName read only these attributes.
     */
    private static final String USER_CLASS_FILTER = "(objectClass=person)";
    private static final String GROUP_CLASS_FILTER = "(|(objectClass=group)(objectClass=groupOfNames)(objectClass=groupOfUniqueNames))";
    private static final String[] USER_ATTRIBUTES = {"sAMAccountName", "uid", "userPrincipalName", "displayName", "cn"};
    private static final String[] GROUP_ATTRIBUTES = {"sAMAccountName", "cn"};

    @Autowired
    private ActiveDirectoryUtils activeDirectoryUtils;

    @Autowired
    private SecureStringService secureStringService;

    @Autowired
    private SettingsService settingsService;

    /**
     * The account of the directory, not stored yet (its LDAP server is set).
     *
     * @throws IllegalArgumentException when no server is given, when the directory cannot be read,
     *             or when it has no such account
     */
    public LdapUser getAndVerify(DomainUser domainUser, LdapServer ldapServer) {
        if (ldapServer == null) {
            throw new IllegalArgumentException(Messages.message("ldap_not_provided_for_search"));
        }
        LdapUser ldapUser;
        try {
            ldapUser = findUser(ldapServer, domainUser);
        } catch (NamingException e) {
            throw connectionFailure(ldapServer, e);
        }
        // A search that runs but finds nothing gets its own message, naming the user and domain,
        // which is separate from the connection-failure message above.
        if (ldapUser == null) {
            throw new IllegalArgumentException(Messages.message("ldap_user_group_name_not_found", domainUser.getUser(), domainUser.getDomain()));
        }
        return ldapUser;
    }

    /**
     * The group of that name (sAMAccountName or cn) in the directory, not stored yet, or null
     * when there is none.
     *
     * @throws IllegalArgumentException when no server is given or the directory cannot be read
     */
    public LdapGroup getLdapGroupByName(LdapServer ldapServer, String name) {
        if (ldapServer == null) {
            throw new IllegalArgumentException(Messages.message("ldap_not_provided_for_search"));
        }
        // The name passes through escapeFilterValue before it is put into the filter. The single
        // value is then matched against both sAMAccountName and cn.
        String value = activeDirectoryUtils.escapeFilterValue(name);
        String filter = "(&" + GROUP_CLASS_FILTER + "(|(sAMAccountName=" + value + ")(cn=" + value + ")))";
        try {
            DirContext context = connect(ldapServer);
            try {
                List<SearchResult> results = search(context, groupsBase(ldapServer), filter, GROUP_ATTRIBUTES);
                if (results.isEmpty()) {
                    return null;
                }
                // Only the first match is used. Its name is taken from sAMAccountName, falling
                // back to cn, so the returned name can differ from the one searched for.
                LdapGroup group = new LdapGroup();
                group.setName(groupName(results.get(0).getAttributes()));
                group.setLdapServer(ldapServer);
                return group;
            } finally {
                close(context);
            }
        } catch (NamingException e) {
            throw connectionFailure(ldapServer, e);
        }
    }

    /**
     * The account of the directory, or null when there is none. A user principal name not found
     * as such is looked for as an account name.
     */
    public LdapUser findUser(LdapServer ldapServer, DomainUser domainUser) throws NamingException {
        DirContext context = connect(ldapServer);
        try {
            List<SearchResult> results;
            // The DomainUser must have been built successfully; otherwise getAccountStyle is null
            // and switching on it throws NullPointerException.
            switch (domainUser.getAccountStyle()) {
                case PRINCIPAL:
                    results = search(context, usersBase(ldapServer), userFilter("(userPrincipalName=" + activeDirectoryUtils.escapeFilterValue(domainUser.getLogin()) + ")"), USER_ATTRIBUTES);
                    if (results.isEmpty()) {
                        results = search(context, usersBase(ldapServer), accountNameFilter(domainUser.getUser()), USER_ATTRIBUTES);
                    }
                    break;
                case SAM:
                    results = search(context, usersBase(ldapServer), accountNameFilter(domainUser.getUser()), USER_ATTRIBUTES);
                    break;
                case DN:
                    // A distinguished name is read as that single entry with object scope, so the
                    // configured users base is not used. A missing entry gives an empty list
                    // rather than an exception.
                    results = searchEntry(context, domainUser.getLogin(), USER_CLASS_FILTER, USER_ATTRIBUTES);
                    break;
                default:
                    results = new ArrayList<>();
            }
            return results.isEmpty() ? null : toLdapUser(ldapServer, results.get(0));
        } finally {
            close(context);
        }
    }

    /**
     * Whether the directory accepts the password of the account with that distinguished name. An
     * empty password is refused without asking (a directory takes it for an anonymous bind).
     */
    public boolean checkPassword(LdapServer ldapServer, String distinguishedName, String password) throws NamingException {
        // The DN check also matters: with an empty principal, connect would choose anonymous
        // authentication and the bind would succeed.
        if (password == null || password.isEmpty() || distinguishedName == null || distinguishedName.isEmpty()) {
            return false;
        }
        try {
            // Success only means the bind opened a context, which is closed at once. Only
            // AuthenticationException yields false; other failures, such as an unreachable host,
            // reach the caller.
            close(connect(ldapServer, distinguishedName, password));
            return true;
        } catch (AuthenticationException e) {
            return false;
        }
    }

    /**
     * The names (sAMAccountName or cn) of the directory groups that have the account as a member.
     */
    public List<String> readGroupNames(LdapServer ldapServer, LdapUser ldapUser) throws NamingException {
        String member = activeDirectoryUtils.escapeFilterValue(ldapUser.getDistinguishedName());
        // The escaped DN is matched against member (Active Directory groups and groupOfNames) and
        // uniqueMember (groupOfUniqueNames).
        String filter = "(&" + GROUP_CLASS_FILTER + "(|(member=" + member + ")(uniqueMember=" + member + ")))";
        DirContext context = connect(ldapServer);
        try {
            // The set drops repeated names, for example two groups with the same cn in different
            // containers, and keeps directory order. Groups with neither attribute are skipped.
            Set<String> names = new LinkedHashSet<>();
            for (SearchResult result : search(context, groupsBase(ldapServer), filter, GROUP_ATTRIBUTES)) {
                String name = groupName(result.getAttributes());
                if (name != null) {
                    names.add(name);
                }
            }
            return new ArrayList<>(names);
        } finally {
            close(context);
        }
    }

    /**
     * Binds with the server's account.
     *
     * @throws IllegalArgumentException when the directory cannot be reached or refuses the account
     */
    public void testConnection(LdapServer ldapServer) {
        try {
            close(connect(ldapServer));
        } catch (NamingException e) {
            throw connectionFailure(ldapServer, e);
        }
    }

    private DirContext connect(LdapServer ldapServer) throws NamingException {
        return connect(ldapServer, ldapServer.getUserName(), secureStringService.read(ldapServer.getPassword()));
    }

    private DirContext connect(LdapServer ldapServer, String principal, String password) throws NamingException {
        Hashtable<String, Object> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, providerUrl(ldapServer));
        // With no principal, the bind is anonymous and the password is ignored; with a principal,
        // a null password is sent as "".
        if (principal == null || principal.isEmpty()) {
            env.put(Context.SECURITY_AUTHENTICATION, "none");
        } else {
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, principal);
            env.put(Context.SECURITY_CREDENTIALS, password == null ? "" : password);
        }
        // The setting is read on every connection, so a change takes effect on the next call. With
        // "ignore", referrals surface as the PartialResultException that collect handles.
        env.put(Context.REFERRAL, followReferrals() ? "follow" : "ignore");
        env.put("com.sun.jndi.ldap.connect.timeout", CONNECT_TIMEOUT_MILLIS);
        env.put("com.sun.jndi.ldap.read.timeout", READ_TIMEOUT_MILLIS);
        // The socket factory is swapped only when both flags are TRUE; a null flag counts as
        // false.
        if (Boolean.TRUE.equals(ldapServer.getSsl()) && Boolean.TRUE.equals(ldapServer.getSslTrustAll())) {
            env.put("java.naming.ldap.factory.socket", TrustAllSslSocketFactory.class.getName());
        }
        return new InitialDirContext(env);
    }

    /**
     * The advanced setting "follow LDAP referrals".
     */
    private boolean followReferrals() {
        SProperty property = settingsService.getPropertyByKey(SettingsKeys.followLdapReferrals);
        return Boolean.parseBoolean(property != null ? property.getValue() : settingsService.getDefaultPropertyValue(SettingsKeys.followLdapReferrals));
    }

    /**
     * One URL for each host, tried in order.
     */
    private String providerUrl(LdapServer ldapServer) {
        boolean ssl = Boolean.TRUE.equals(ldapServer.getSsl());
        // With no stored port, the default is 636 for SSL and 389 otherwise.
        int port = ldapServer.getPort() != null ? ldapServer.getPort() : (ssl ? 636 : 389);
        List<String> hosts = new ArrayList<>();
        if (ldapServer.getHosts() != null) {
            for (String host : ldapServer.getHosts()) {
                if (host != null && !host.trim().isEmpty()) {
                    hosts.add(host.trim());
                }
            }
        }
        // When no nonblank host is stored, the domain itself is used as the host name.
        if (hosts.isEmpty()) {
            hosts.add(ldapServer.getDomain());
        }
        List<String> urls = new ArrayList<>();
        for (String host : hosts) {
            urls.add((ssl ? "ldaps://" : "ldap://") + host + ":" + port);
        }
        return String.join(" ", urls);
    }

    private String usersBase(LdapServer ldapServer) {
        // A blank base DN is derived from the domain through domainToBaseDn; otherwise the
        // configured value is used, trimmed.
        return isEmpty(ldapServer.getUsersBaseDn()) ? activeDirectoryUtils.domainToBaseDn(ldapServer.getDomain()) : ldapServer.getUsersBaseDn().trim();
    }

    private String groupsBase(LdapServer ldapServer) {
        return isEmpty(ldapServer.getGroupsBaseDn()) ? activeDirectoryUtils.domainToBaseDn(ldapServer.getDomain()) : ldapServer.getGroupsBaseDn().trim();
    }

    private String userFilter(String condition) {
        return "(&" + USER_CLASS_FILTER + condition + ")";
    }

    private String accountNameFilter(String accountName) {
        String value = activeDirectoryUtils.escapeFilterValue(accountName);
        return userFilter("(|(sAMAccountName=" + value + ")(uid=" + value + "))");
    }

    private List<SearchResult> search(DirContext context, String base, String filter, String[] attributes) throws NamingException {
        SearchControls controls = new SearchControls();
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        controls.setReturningAttributes(attributes);
        // The base is parsed as an LdapName, so a malformed base DN fails with a NamingException
        // before any search is sent.
        return collect(context.search(new LdapName(base), filter, controls));
    }

    private List<SearchResult> searchEntry(DirContext context, String distinguishedName, String filter, String[] attributes) throws NamingException {
        SearchControls controls = new SearchControls();
        controls.setSearchScope(SearchControls.OBJECT_SCOPE);
        controls.setReturningAttributes(attributes);
        try {
            return collect(context.search(new LdapName(distinguishedName), filter, controls));
        } catch (NameNotFoundException e) {
            return new ArrayList<>();
        }
    }

    /**
     * The results; a referral not followed (Active Directory adds some at the end) is skipped.
     */
    private List<SearchResult> collect(NamingEnumeration<SearchResult> enumeration) throws NamingException {
        List<SearchResult> results = new ArrayList<>();
        try {
            while (enumeration.hasMore()) {
                results.add(enumeration.next());
            }
        } catch (PartialResultException e) {
            log.debug("Referral not followed: {}", e.getMessage());
        } finally {
            enumeration.close();
        }
        return results;
    }

    private LdapUser toLdapUser(LdapServer ldapServer, SearchResult result) throws NamingException {
        Attributes attributes = result.getAttributes();
        LdapUser ldapUser = new LdapUser();
        ldapUser.setLdapServer(ldapServer);
        // The full DN is stored because checkPassword binds with it and readGroupNames matches
        // group members against it. The account name falls back to uid and the display name to cn.
        ldapUser.setDistinguishedName(result.getNameInNamespace());
        ldapUser.setSamAccountName(firstOf(attributes, "sAMAccountName", "uid"));
        ldapUser.setUserPrincipalName(firstOf(attributes, "userPrincipalName"));
        ldapUser.setDisplayName(firstOf(attributes, "displayName", "cn"));
        return ldapUser;
    }

    private String groupName(Attributes attributes) throws NamingException {
        return firstOf(attributes, "sAMAccountName", "cn");
    }

    private static String firstOf(Attributes attributes, String... names) throws NamingException {
        for (String name : names) {
            Attribute attribute = attributes.get(name);
            // The size check comes before get(), which throws NoSuchElementException on an
            // attribute with no values. Only the first value of a multi-valued attribute is
            // returned.
            if (attribute != null && attribute.size() > 0 && attribute.get() != null) {
                return attribute.get().toString();
            }
        }
        return null;
    }

    private IllegalArgumentException connectionFailure(LdapServer ldapServer, NamingException e) {
        log.warn("Directory of {} not usable: {}", ldapServer.getDomain(), e.toString());
        // The exception is returned rather than thrown, so callers write "throw
        // connectionFailure(...)". The explanation can be null, in which case the exception's text
        // is shown instead.
        return new IllegalArgumentException(Messages.message("ldap_connection_failed", ldapServer.getDomain(), e.getExplanation() == null ? e.toString() : e.getExplanation()));
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static void close(DirContext context) {
        try {
            // A failing close is only logged, so inside a finally block it cannot replace the
            // method's result or its original exception.
            context.close();
        } catch (NamingException e) {
            log.debug("Closing a directory connection failed", e);
        }
    }
}

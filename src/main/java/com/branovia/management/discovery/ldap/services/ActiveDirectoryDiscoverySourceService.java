/*
 * Creates, updates and tests Active Directory discovery sources. create and update first run
 * validate. They then call apply to copy the trimmed settings onto the entity, secure the password
 * through SecureStringService, flush through the repository, and only then write audit entries via
 * writeToLog. testConnection uses the same validate but stores nothing: it builds a JNDI LDAP
 * environment, binds and runs a one-entry search. Every rule failure surfaces as
 * IllegalArgumentException.
 */
package com.branovia.management.discovery.ldap.services;

import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.ldap.utils.ActiveDirectoryUtils;
import com.branovia.core.ldap.utils.TrustAllSslSocketFactory;
import com.branovia.core.localization.services.Messages;
import com.branovia.management.discovery.ldap.entities.ActiveDirectoryDiscoverySource;
import com.branovia.management.discovery.ldap.repositories.ActiveDirectoryDiscoverySourceRepository;
import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.model.shared.DiscoverySourceType;
import com.branovia.model.shared.LogLevel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Creates and changes Active Directory discovery sources and checks their settings: the bind
 * account logs in to the domain controller over LDAP (or LDAPS) and the computer search runs once.
 * Without a base DN the domain's own (corp.local: DC=corp,DC=local) is searched; without a query,
 * every computer account.
 */
@Service
public class ActiveDirectoryDiscoverySourceService {

    private static final Logger logger = LoggerFactory.getLogger(ActiveDirectoryDiscoverySourceService.class);

    /**
     * Filter used when the query is null or blank.
     */
    private static final String DEFAULT_QUERY = "(objectClass=computer)";
    /**
     * JNDI LDAP timeouts in milliseconds, kept as strings because the JDK LDAP provider reads
     * these environment properties as strings.
     */
    private static final String CONNECT_TIMEOUT_MILLIS = "10000";
    private static final String READ_TIMEOUT_MILLIS = "30000";

    @Autowired
    private ActiveDirectoryDiscoverySourceRepository repository;
    @Autowired
    private SecureStringService secureStringService;
    @Autowired
    private ActiveDirectoryUtils activeDirectoryUtils;
    @Autowired
    private LogService logService;
    @Autowired
    private AuthorizationService authorizationService;

    @PreAuthorize("hasAuthority('MANAGE_DISCOVERY_SOURCE')")
    @Transactional
    public ActiveDirectoryDiscoverySource create(String name, String host, String domain, int port, String userName, String password,
                                                 Boolean ssl, Boolean sslTrustAll, String baseDn, String query) {
        // Checked only for null or empty and kept untrimmed, unlike the connection fields that
        // validate checks and apply trims.
        Validate.notEmpty(name, Messages.message("ds.all.err.name.empty"));
        // Must run before apply, which calls trim on host, domain and userName and would otherwise
        // fail with NullPointerException.
        validate(host, domain, port, userName, password);
        ActiveDirectoryDiscoverySource discoverySource = new ActiveDirectoryDiscoverySource(name);
        apply(discoverySource, host, domain, port, userName, ssl, sslTrustAll, baseDn, query);
        // Stored as the SecureString the service returns; apply never touches the password.
        discoverySource.setPassword(secureStringService.secure(password));
        // saveAndFlush writes at once and returns the saved entity, whose description goes into
        // the audit entry. A failed save throws before anything is logged.
        discoverySource = repository.saveAndFlush(discoverySource);
        writeToLog(Messages.message("ds.all.created", discoverySource.getObjectDescription()));
        return discoverySource;
    }

    @PreAuthorize("hasAuthority('MANAGE_DISCOVERY_SOURCE')")
    @Transactional
    public ActiveDirectoryDiscoverySource update(Long id, String host, String domain, int port, String userName, String password,
                                                 Boolean ssl, Boolean sslTrustAll, String baseDn, String query) {
        // A null id skips the lookup. Both a null id and an unknown one fail the next check with
        // IllegalArgumentException.
        ActiveDirectoryDiscoverySource discoverySource = id == null ? null : repository.findById(id).orElse(null);
        Validate.notNull(discoverySource, Messages.message("ds.all.err.id.notFound", DiscoverySourceType.AD.name(), String.valueOf(id)));
        // A password is required even when it is unchanged.
        validate(host, domain, port, userName, password);
        List<String> messages = new ArrayList<>();
        // Taken before apply so that a change can be detected. The description holds only name,
        // user, host and port, and the name is not changed here, so edits to the other fields add
        // no message.
        String oldDescription = discoverySource.getObjectDescription();
        apply(discoverySource, host, domain, port, userName, ssl, sslTrustAll, baseDn, query);
        if (!oldDescription.equals(discoverySource.getObjectDescription())) {
            messages.add(Messages.message("ds.all.updated", oldDescription, discoverySource.getObjectDescription()));
        }
        // The password is re-secured on every update. It is replaced, with its own audit message,
        // only when the result differs from the stored value under SecureString.equals.
        SecureString secured = secureStringService.secure(password);
        if (!secured.equals(discoverySource.getPassword())) {
            discoverySource.setPassword(secured);
            messages.add(Messages.message("ds.ad.updated.password", discoverySource.getName()));
        }
        // Flushed before logging, so no audit entry is written if the database rejects the change.
        repository.flush();
        for (String message : messages) {
            writeToLog(message);
        }
        return discoverySource;
    }

    /**
     * Binds with the account and runs the computer search (for one entry).
     *
     * @throws IllegalArgumentException when a value is missing, or the directory cannot be reached
     *             in time, refuses the account or the search
     */
    public void testConnection(String host, String domain, String userName, String password, int port, Boolean ssl,
                               Boolean sslTrustAll, String baseDn, String query) {
        // Same rules as create and update; nothing is stored or logged here.
        validate(host, domain, port, userName, password);
        boolean secure = Boolean.TRUE.equals(ssl);
        String url = (secure ? "ldaps://" : "ldap://") + host.trim() + ":" + effectivePort(port, secure);
        Hashtable<String, Object> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, url);
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, userName.trim());
        env.put(Context.SECURITY_CREDENTIALS, password);
        // Referrals returned by the server are not followed.
        env.put(Context.REFERRAL, "ignore");
        env.put("com.sun.jndi.ldap.connect.timeout", CONNECT_TIMEOUT_MILLIS);
        env.put("com.sun.jndi.ldap.read.timeout", READ_TIMEOUT_MILLIS);
        // The trust-all socket factory is set only when SSL is on; with plain LDAP, sslTrustAll
        // has no effect.
        if (secure && Boolean.TRUE.equals(sslTrustAll)) {
            env.put("java.naming.ldap.factory.socket", TrustAllSslSocketFactory.class.getName());
        }
        DirContext context = null;
        try {
            context = new InitialDirContext(env);
            SearchControls controls = new SearchControls();
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            // One entry, returning only its cn attribute, is enough to show that the account may
            // search there.
            controls.setCountLimit(1);
            controls.setReturningAttributes(new String[] {"cn"});
            // Example: domain corp.local with no base DN and no query searches the base DN derived
            // from the domain with (objectClass=computer).
            NamingEnumeration<SearchResult> results = context.search(searchBase(domain, baseDn), searchFilter(query), controls);
            try {
                // A search that matches nothing raises no exception, so it also passes. When more
                // entries match than the count limit of one, the provider throws
                // SizeLimitExceededException, which is caught below so it never reaches the outer
                // NamingException handler.
                if (results.hasMore()) {
                    results.next();
                }
            } catch (javax.naming.SizeLimitExceededException e) {
                // more than one computer: fine
            } finally {
                // Closed in every case, including when more than one entry matched.
                results.close();
            }
        } catch (NamingException e) {
            // Prefers the exception's explanation and falls back to toString, so the message
            // always has a reason. The original exception is kept as the cause.
            String reason = e.getExplanation() != null ? e.getExplanation() : e.toString();
            logger.info("Test connection to directory {} failed: {}", url, reason);
            throw new IllegalArgumentException(Messages.message("ds.err.ad.connection", url, reason), e);
        } finally {
            // Close failures are only logged at debug, so they never replace the test's result or
            // its exception.
            if (context != null) {
                try {
                    context.close();
                } catch (NamingException e) {
                    logger.debug("Closing the directory connection failed", e);
                }
            }
        }
    }

    /**
     * A blank base DN or query becomes null, and a null ssl or sslTrustAll becomes false. Callers
     * must run validate first.
     */
    private void apply(ActiveDirectoryDiscoverySource discoverySource, String host, String domain, int port, String userName,
                       Boolean ssl, Boolean sslTrustAll, String baseDn, String query) {
        discoverySource.setHostname(host.trim());
        discoverySource.setDomain(domain.trim());
        discoverySource.setPort(port);
        discoverySource.setUserName(userName.trim());
        discoverySource.setSsl(Boolean.TRUE.equals(ssl));
        discoverySource.setSslTrustAll(Boolean.TRUE.equals(sslTrustAll));
        discoverySource.setBaseDn(baseDn == null || baseDn.trim().isEmpty() ? null : baseDn.trim());
        discoverySource.setQuery(query == null || query.trim().isEmpty() ? null : query.trim());
    }

    private String searchBase(String domain, String baseDn) {
        return baseDn == null || baseDn.trim().isEmpty() ? activeDirectoryUtils.domainToBaseDn(domain) : baseDn.trim();
    }

    private static String searchFilter(String query) {
        return query == null || query.trim().isEmpty() ? DEFAULT_QUERY : query.trim();
    }

    private static int effectivePort(int port, boolean ssl) {
        // The standard ports, LDAPS 636 and LDAP 389, are used only for 0. validate already
        // rejects negatives, so values 1 to 65535 pass through unchanged.
        return port > 0 ? port : (ssl ? 636 : 389);
    }

    private void validate(String host, String domain, int port, String userName, String password) {
        Validate.isTrue(host != null && !host.trim().isEmpty(), Messages.message("ds.err.ad.host.empty"));
        Validate.isTrue(domain != null && !domain.trim().isEmpty(), Messages.message("ds.err.ad.domain.empty"));
        Validate.isTrue(port >= 0 && port <= 65535, Messages.message("ds.err.ad.port.invalid", String.valueOf(port)));
        Validate.isTrue(userName != null && !userName.trim().isEmpty(), Messages.message("ds.err.ad.user.empty"));
        // Only null or empty fails; a password made of spaces passes and is used untrimmed.
        Validate.notEmpty(password, Messages.message("ds.err.ad.password.empty"));
    }

    private void writeToLog(String message) {
        // Each entry is written at AUDIT level and tied to the user that readLoggedInUser returns.
        logService.log(LogLevel.AUDIT, message, null, authorizationService.readLoggedInUser());
    }
}

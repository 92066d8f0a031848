package com.branovia.core.ldap.services;

import com.branovia.core.localization.services.Messages;
import com.branovia.model.LdapServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The LDAP servers (directories) the users of a domain are found in and log in with. An enabled
 * server is saved only when its directory accepts its bind account.
 */
@Service
public class LdapServerService {

    private static final Logger log = LoggerFactory.getLogger(LdapServerService.class);

    @PersistenceContext
    private EntityManager entityManager;

    @Autowired
    private ActiveDirectoryAccessObject activeDirectory;

    /**
     * All servers, by domain.
     */
    @Transactional(readOnly = true)
    public List<LdapServer> read() {
        // Servers come sorted by domain, so the first prefix match in readByDomainPrefix is the
        // alphabetically first domain.
        return entityManager.createQuery("select s from LdapServer s order by s.domain", LdapServer.class).getResultList();
    }

    @Transactional(readOnly = true)
    public LdapServer readById(Long id) {
        return id == null ? null : entityManager.find(LdapServer.class, id);
    }

    /**
     * The server of a domain: the one whose domain is the given one, or else the first whose
     * domain starts with it as its first labels ("corp" finds "corp.local"); case is ignored.
     * Null when none matches.
     */
    @Transactional(readOnly = true)
    public LdapServer readByDomainPrefix(String domain) {
        if (domain == null || domain.trim().isEmpty()) {
            return null;
        }
        // Trimmed and lower-cased with the root locale, so matching does not depend on the JVM's
        // language.
        String prefix = domain.trim().toLowerCase(Locale.ROOT);
        List<LdapServer> servers = read();
        // An exact match wins over a prefix match, even when the prefix match comes earlier in the
        // list.
        for (LdapServer server : servers) {
            if (server.getDomain() != null && server.getDomain().toLowerCase(Locale.ROOT).equals(prefix)) {
                return server;
            }
        }
        for (LdapServer server : servers) {
            // The added dot makes the prefix a whole label: "corp" finds "corp.local" but not
            // "corporate.local".
            if (server.getDomain() != null && server.getDomain().toLowerCase(Locale.ROOT).startsWith(prefix + ".")) {
                return server;
            }
        }
        return null;
    }

    @Transactional
    public LdapServer create(LdapServer server) {
        checkDomain(server);
        // The directory is tested before persisting, so a server it rejects is never stored.
        if (Boolean.TRUE.equals(server.getEnabled())) {
            activeDirectory.testConnection(server);
        }
        // With the id cleared, persist inserts a new row whatever id the caller sent.
        server.setId(null);
        entityManager.persist(server);
        log.info("LDAP server of domain {} created", server.getDomain());
        return server;
    }

    /**
     * Stores the given settings on the server of the same id; a null password keeps the stored
     * one.
     */
    @Transactional
    public LdapServer update(LdapServer server) {
        LdapServer stored = readById(server.getId());
        if (stored == null) {
            throw new IllegalArgumentException(Messages.message("ldap_server_not_found", String.valueOf(server.getId())));
        }
        checkDomain(server);
        stored.setDomain(server.getDomain());
        // A copy, so the stored server does not share the caller's list; a null list becomes
        // empty.
        stored.setHosts(server.getHosts() == null ? new ArrayList<>() : new ArrayList<>(server.getHosts()));
        stored.setPort(server.getPort());
        stored.setEnabled(server.getEnabled());
        stored.setSsl(server.getSsl());
        stored.setSslTrustAll(server.getSslTrustAll());
        stored.setUserName(server.getUserName());
        if (server.getPassword() != null) {
            stored.setPassword(server.getPassword());
        }
        stored.setUsersBaseDn(server.getUsersBaseDn());
        stored.setGroupsBaseDn(server.getGroupsBaseDn());
        // The test runs on the merged settings, including a kept password; an unchecked exception
        // from it rolls back every change made above.
        if (Boolean.TRUE.equals(stored.getEnabled())) {
            activeDirectory.testConnection(stored);
        }
        log.info("LDAP server of domain {} updated", stored.getDomain());
        return stored;
    }

    /**
     * Deletes the server with its directory accounts and groups (their users are to be deleted
     * before).
     */
    @Transactional
    public void delete(LdapServer server) {
        LdapServer stored = readById(server.getId());
        if (stored == null) {
            return;
        }
        // Bulk deletes bypass the persistence context and its cascades; the server is removed
        // last, after no account or group refers to it.
        entityManager.createQuery("delete from LdapGroup g where g.ldapServer = :server").setParameter("server", stored).executeUpdate();
        entityManager.createQuery("delete from LdapUser u where u.ldapServer = :server").setParameter("server", stored).executeUpdate();
        entityManager.remove(stored);
        log.info("LDAP server of domain {} deleted", stored.getDomain());
    }

    /**
     * Two servers cannot have the same domain.
     */
    private void checkDomain(LdapServer server) {
        if (server.getDomain() == null) {
            return;
        }
        // The trimmed domain is written back to the given server, so it is stored trimmed.
        server.setDomain(server.getDomain().trim());
        for (LdapServer other : read()) {
            // Skipping the server's own id lets an update keep its domain; the comparison ignores
            // case.
            if (!other.getId().equals(server.getId()) && other.getDomain().equalsIgnoreCase(server.getDomain())) {
                throw new IllegalArgumentException(Messages.message("ldap_server_domain_busy", server.getDomain()));
            }
        }
    }
}

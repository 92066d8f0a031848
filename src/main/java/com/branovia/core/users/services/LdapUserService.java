/*
 * Looks up and stores directory accounts for one LDAP server at a time. The three public lookups
 * each pass a fixed attribute name to readBy, which queries a single server, compares without case
 * and returns the lowest-id match or null. createIfNotDuplicate uses two of these lookups to find
 * an existing account before it persists a new one.
 */
package com.branovia.core.users.services;

import com.branovia.model.LdapServer;
import com.branovia.model.LdapUser;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The stored directory accounts of the LDAP servers. Names are compared without regard to case,
 * as directories do.
 */
@Service
public class LdapUserService {

    @PersistenceContext
    private EntityManager entityManager;

    @Transactional(readOnly = true)
    public LdapUser readByUserPrincipalName(Long ldapServerId, String userPrincipalName) {
        return readBy(ldapServerId, "userPrincipalName", userPrincipalName);
    }

    @Transactional(readOnly = true)
    public LdapUser readBySamAccountName(Long ldapServerId, String samAccountName) {
        return readBy(ldapServerId, "samAccountName", samAccountName);
    }

    @Transactional(readOnly = true)
    public LdapUser readByDistinguishedName(Long ldapServerId, String distinguishedName) {
        return readBy(ldapServerId, "distinguishedName", distinguishedName);
    }

    /**
     * Stores an account read from the directory of the server, unless the server has it already
     * (same distinguished name or account name): then the given one takes the stored one's id.
     */
    @Transactional
    public LdapUser createIfNotDuplicate(Long ldapServerId, LdapUser ldapUser) {
        LdapUser stored = null;
        // The distinguished name is tried first and the account name only when that finds nothing.
        // A DN match therefore wins even when the account name would match another stored row.
        if (ldapUser.getDistinguishedName() != null) {
            stored = readByDistinguishedName(ldapServerId, ldapUser.getDistinguishedName());
        }
        if (stored == null && ldapUser.getSamAccountName() != null) {
            stored = readBySamAccountName(ldapServerId, ldapUser.getSamAccountName());
        }
        if (stored != null) {
            // The given object is not persisted in this case: it only takes over the stored id,
            // and the stored entity is what gets returned.
            ldapUser.setId(stored.getId());
            return stored;
        }
        // Ties the new account to the requested server when it has no server or a different one.
        // getReference gives a proxy without loading the server row.
        if (ldapUser.getLdapServer() == null || !ldapServerId.equals(ldapUser.getLdapServer().getId())) {
            ldapUser.setLdapServer(entityManager.getReference(LdapServer.class, ldapServerId));
        }
        entityManager.persist(ldapUser);
        return ldapUser;
    }

    private LdapUser readBy(Long ldapServerId, String attribute, String value) {
        // A null server id or value returns null before any query runs, so a missing attribute
        // never counts as a match.
        if (ldapServerId == null || value == null) {
            return null;
        }
        // The attribute name is joined into the query text. Only the three fixed names from this
        // class reach this point.
        List<LdapUser> users = entityManager.createQuery("select u from LdapUser u where u.ldapServer.id = :serverId and lower(u." + attribute
                + ") = lower(:value) order by u.id", LdapUser.class)
                .setParameter("serverId", ldapServerId)
                .setParameter("value", value)
                .getResultList();
        // Ordering by id makes the pick repeatable when several rows match, for example two DNs
        // that differ only in case: the lower id is returned.
        return users.isEmpty() ? null : users.get(0);
    }
}

/*
 * Holds the connection settings of one LDAP or Active Directory domain as a database row. Users
 * and groups point back to it through their ldapserver_id columns. The host names live in a
 * separate table. They are loaded eagerly along with the server, and their list positions are kept
 * in a position column.
 */
package com.branovia.model;

import com.branovia.management.securestrings.entities.SecureString;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OrderColumn;
import javax.persistence.Table;

/**
 * An LDAP/Active Directory domain the server authenticates against: its hosts (tried in order),
 * the bind account and the base DNs searched for users and groups.
 */
@Entity
@Table(name = "ldapserver")
public class LdapServer {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The domain is required, and each server row must have a different domain.
     */
    @Column(unique = true, nullable = false)
    private String domain;

    /**
     * The hostorder column stores each host's list index. Reordering the list therefore changes
     * which host comes first after the server is saved and reloaded.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "ldapserver_host", joinColumns = @JoinColumn(name = "ldapserver_id"))
    @OrderColumn(name = "hostorder")
    @Column(name = "host", nullable = false)
    private List<String> hosts = new ArrayList<>();

    /**
     * Port and the three flags below are wrapper types, so a column that was never set reads as
     * null. Code that unboxes them must handle null first.
     */
    private Integer port;

    private Boolean enabled;

    private Boolean ssl;

    private Boolean sslTrustAll;

    private String userName;

    /**
     * The bind account's password is kept as a SecureString from the secure-strings package, not
     * as a plain String.
     */
    private SecureString password;

    private String usersBaseDn;

    private String groupsBaseDn;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public List<String> getHosts() {
        return hosts;
    }

    public void setHosts(List<String> hosts) {
        this.hosts = hosts;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean getSsl() {
        return ssl;
    }

    public void setSsl(Boolean ssl) {
        this.ssl = ssl;
    }

    public Boolean getSslTrustAll() {
        return sslTrustAll;
    }

    public void setSslTrustAll(Boolean sslTrustAll) {
        this.sslTrustAll = sslTrustAll;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public SecureString getPassword() {
        return password;
    }

    public void setPassword(SecureString password) {
        this.password = password;
    }

    public String getUsersBaseDn() {
        return usersBaseDn;
    }

    public void setUsersBaseDn(String usersBaseDn) {
        this.usersBaseDn = usersBaseDn;
    }

    public String getGroupsBaseDn() {
        return groupsBaseDn;
    }

    public void setGroupsBaseDn(String groupsBaseDn) {
        this.groupsBaseDn = groupsBaseDn;
    }
}

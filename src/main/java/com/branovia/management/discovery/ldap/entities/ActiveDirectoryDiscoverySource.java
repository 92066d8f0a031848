/*
 * Persists one Active Directory discovery source in table addiscoverysource, adding directory
 * connection settings to the active flag and name kept by its superclasses. The service sets every
 * connection field through apply after trimming, and stores the password separately as a
 * SecureString. getObjectDescription feeds the audit messages and is compared before and after an
 * update to decide whether a change gets logged.
 */
package com.branovia.management.discovery.ldap.entities;

import com.branovia.management.discovery.entities.ActivatableDiscoverySource;
import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.model.shared.DiscoverySourceType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * An Active Directory domain whose computer accounts become servers: the domain controller
 * (host and port, LDAP or LDAPS), the bind account and where and how computers are searched.
 */
@Entity
@Table(name = "addiscoverysource")
public class ActiveDirectoryDiscoverySource extends ActivatableDiscoverySource {

    @Column(name = "hostname", nullable = false)
    private String hostname;

    @Column(name = "domain", nullable = false)
    private String domain;

    /**
     * Stored as given, 0 included; only the connection test maps 0 to a standard port.
     */
    @Column(name = "port", nullable = false)
    private int port;

    @Column(name = "username", nullable = false)
    private String userName;

    @Column(name = "password")
    private SecureString password;

    /**
     * Defaults to FALSE and the column is not nullable. The service always writes true or false
     * here, never null.
     */
    @Column(name = "ssl", nullable = false)
    private Boolean ssl = Boolean.FALSE;

    @Column(name = "ssltrustall", nullable = false)
    private Boolean sslTrustAll = Boolean.FALSE;

    @Column(name = "basedn")
    private String baseDn;

    /**
     * Up to 4000 characters. It is null when no query was given, in which case the service
     * searches with its default computer filter.
     */
    @Column(name = "query", length = 4000)
    private String query;

    /**
     * No-argument constructor for JPA. It sets the type itself because it skips the superclass
     * constructor that takes one.
     */
    protected ActiveDirectoryDiscoverySource() {
        setType(DiscoverySourceType.AD);
    }

    public ActiveDirectoryDiscoverySource(String name) {
        super(name, DiscoverySourceType.AD);
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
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

    public String getBaseDn() {
        return baseDn;
    }

    public void setBaseDn(String baseDn) {
        this.baseDn = baseDn;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    @Override
    public String getObjectDescription() {
        // Example: name HQ, user svc, host dc1, port 389 gives Active Directory 'HQ'
        // (svc@dc1:389). The stored port is shown as is, so 0 appears as :0.
        return "Active Directory '" + getName() + "' (" + userName + "@" + hostname + ":" + port + ")";
    }
}

/*
 * Carries an Active Directory source's settings between server and client as a plain bean.
 * DiscoverySourceConverter fills it from the stored entity, and the source type it reports is
 * fixed to AD.
 */
package com.branovia.management.discovery.gwt.entities;

import com.branovia.model.shared.DiscoverySourceType;

/**
 * An Active Directory discovery source; the query selects the computers to import.
 */
public class CActiveDirectoryDiscoverySource extends AbstractDiscoverySource {

    private static final long serialVersionUID = 1L;

    private String host;
    private String domain;
    /**
     * Copied unchanged from the entity. 0 is a valid stored value, which the connection test turns
     * into 389 or 636 depending on SSL.
     */
    private int port;
    private String userName;
    /**
     * DiscoverySourceConverter never sets this, so a bean built from a stored source carries no
     * password and the field stays null.
     */
    private String password;
    /**
     * Boxed, so it may be null; the service treats null like false both when storing and when
     * testing.
     */
    private Boolean ssl;
    private Boolean sslTrustAll;
    private String baseDn;
    private String query;

    public CActiveDirectoryDiscoverySource() {
    }

    @Override
    public DiscoverySourceType getDiscoverySourceType() {
        return DiscoverySourceType.AD;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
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

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Boolean isSsl() {
        return ssl;
    }

    public void setSsl(Boolean ssl) {
        this.ssl = ssl;
    }

    public Boolean isSslTrustAll() {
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
}

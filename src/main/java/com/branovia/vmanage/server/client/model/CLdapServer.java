/*
 * Bean for a directory's connection settings and polling flag, sent between client and server
 * through GWT RPC; only setHosts does work beyond storing, by copying the given list. Boxed fields
 * may be null, while the primitive flags default to false.
 */
package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A user directory (LDAP server) the console reads users and groups from.
 */
public class CLdapServer implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String domain;
    /**
     * Starts as an empty list, but setHosts(null) leaves it null, so callers of getHosts must
     * allow both.
     */
    private List<String> hosts = new ArrayList<String>();
    /**
     * An Integer, so an unset port is null rather than 0.
     */
    private Integer port;
    private Boolean enabled;
    private Boolean ssl;
    /**
     * Primitive, unlike enabled and ssl, so it is false until set and never null.
     */
    private boolean sslTrustAll;
    private String userName;
    private String password;
    private String usersBaseDn;
    private String groupsBaseDn;
    /**
     * Primitive, false after construction; only its setter changes it.
     */
    private boolean pollingInProgress;

    public CLdapServer() {
    }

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

    /**
     * Returns the held copy itself, so adding to it changes this object's hosts.
     */
    public List<String> getHosts() {
        return hosts;
    }

    public void setHosts(List<String> hosts) {
        // A copy: the server's entity list (a Hibernate collection) cannot be sent to the client.
        this.hosts = hosts == null ? null : new ArrayList<String>(hosts);
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    /**
     * Null when never set; unboxing it in a condition then throws NullPointerException.
     */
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

    /**
     * Named with get rather than is, though the type is primitive boolean.
     */
    public boolean getSslTrustAll() {
        return sslTrustAll;
    }

    public void setSslTrustAll(boolean sslTrustAll) {
        this.sslTrustAll = sslTrustAll;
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

    public boolean isPollingInProgress() {
        return pollingInProgress;
    }

    public void setPollingInProgress(boolean pollingInProgress) {
        this.pollingInProgress = pollingInProgress;
    }
}

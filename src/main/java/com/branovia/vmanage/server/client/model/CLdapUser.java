/*
 * Plain bean for one user's id, two account names, display name and domain; each setter stores its
 * argument unchecked, and nothing combines the fields, unlike CLdapGroup.getFullName.
 */
package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * A directory user that was granted access.
 */
public class CLdapUser implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * A Long wrapper, null until set.
     */
    private Long id;
    /**
     * Kept apart from samAccountName; either may be null, and neither is derived from the other
     * here.
     */
    private String userPrincipalName;
    private String samAccountName;
    private String displayName;
    /**
     * Stored on its own and never joined to a name by this class.
     */
    private String domain;

    public CLdapUser() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUserPrincipalName() {
        return userPrincipalName;
    }

    public void setUserPrincipalName(String userPrincipalName) {
        this.userPrincipalName = userPrincipalName;
    }

    public String getSamAccountName() {
        return samAccountName;
    }

    public void setSamAccountName(String samAccountName) {
        this.samAccountName = samAccountName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }
}

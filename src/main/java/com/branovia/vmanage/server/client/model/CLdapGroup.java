/*
 * Plain bean for a group's id, name, domain and enabled flag, with one derived value, getFullName,
 * built from the name and domain.
 */
package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * A directory group that was granted access.
 */
public class CLdapGroup implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String domain;
    /**
     * Primitive, so a new group starts disabled.
     */
    private boolean enabled;

    public CLdapGroup() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The group name qualified by its domain, for example "sales@corp.local".
     */
    public String getFullName() {
        // A null or empty domain yields the bare name; for example name "sales" with domain ""
        // gives "sales".
        if (domain == null || domain.isEmpty()) {
            return name;
        }
        return name + "@" + domain;
    }
}

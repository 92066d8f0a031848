/*
 * Wraps an agent package name so it can travel over GWT RPC and Java serialization. Two instances
 * are equal when their names are equal.
 */
package com.branovia.model.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * The name of an agent package as it appears in REST URLs.
 */
public class AgentPackageName implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String name;

    /**
     * This no-argument constructor lets both serialization frameworks create an empty instance.
     */
    public AgentPackageName() {
    }

    public AgentPackageName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int hashCode() {
        // A null name hashes to 0, which keeps hashCode consistent with equals.
        return name == null ? 0 : name.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The exact-class check means a subclass instance never equals a base instance.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        AgentPackageName other = (AgentPackageName) obj;
        return name == null ? other.name == null : name.equals(other.name);
    }

    @Override
    public String toString() {
        // toString returns the bare name, which is null when no name was set.
        return name;
    }
}

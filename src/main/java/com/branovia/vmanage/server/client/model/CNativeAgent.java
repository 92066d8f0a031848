/*
 * Describes one discovered agent installation with its properties; equals and hashCode use name
 * and version, while compareTo orders by discovery time, so the two relations key on different
 * fields.
 */
package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.branovia.model.shared.EndpointVagentStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An agent found installed on a server that the console does not manage.
 */
public class CNativeAgent implements Serializable, IsSerializable, Comparable<CNativeAgent> {

    private static final long serialVersionUID = 1L;

    private String name;
    private String version;
    private EndpointVagentStatus status;
    private Date lastDiscovered;
    /**
     * Starts empty, but setProperties stores whatever list it is given, null included, without
     * copying.
     */
    private List<CNativeAgentProperty> properties = new ArrayList<CNativeAgentProperty>();

    public CNativeAgent() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public EndpointVagentStatus getStatus() {
        return status;
    }

    public void setStatus(EndpointVagentStatus status) {
        this.status = status;
    }

    public Date getLastDiscovered() {
        return lastDiscovered;
    }

    public void setLastDiscovered(Date lastDiscovered) {
        this.lastDiscovered = lastDiscovered;
    }

    public List<CNativeAgentProperty> getProperties() {
        return properties;
    }

    public void setProperties(List<CNativeAgentProperty> properties) {
        this.properties = properties;
    }

    /**
     * The name followed by the version, when there is one.
     */
    public String getFullName() {
        // A null or empty version gives the bare name; for example "agent" with "2.1" gives "agent
        // 2.1", and a null name with "2.1" gives "null 2.1" by concatenation.
        if (version == null || version.isEmpty()) {
            return name;
        }
        return name + " " + version;
    }

    /**
     * Orders installations by the time they were last discovered, oldest first; installations
     * never discovered come first.
     */
    @Override
    public int compareTo(CNativeAgent other) {
        if (lastDiscovered == null || other.lastDiscovered == null) {
            // Both null compare as 0; only this one null gives -1, and only the other one null
            // gives 1.
            return lastDiscovered == other.lastDiscovered ? 0 : (lastDiscovered == null ? -1 : 1);
        }
        // Installations discovered at the same time compare as 0 even when their names differ.
        return lastDiscovered.compareTo(other.lastDiscovered);
    }

    /**
     * Native agents are equal when they have the same name and version.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // instanceof also accepts subclasses and rejects null.
        if (!(obj instanceof CNativeAgent)) {
            return false;
        }
        CNativeAgent other = (CNativeAgent) obj;
        // Status, lastDiscovered and properties play no part.
        return (name == null ? other.name == null : name.equals(other.name))
                && (version == null ? other.version == null : version.equals(other.version));
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals; for example a null name with version "1" gives 49,
        // the hash of "1".
        return 31 * (name == null ? 0 : name.hashCode()) + (version == null ? 0 : version.hashCode());
    }
}

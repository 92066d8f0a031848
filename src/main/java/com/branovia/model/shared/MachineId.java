package com.branovia.model.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * Identifies a machine: a machine found through a discovery source by its uuid and the name of the
 * discovery source, a standalone machine by its id on the core server.
 */
public class MachineId implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String uuid;
    private String discoverySourceName;
    private String coreServerId;

    public MachineId() {
    }

    /**
     * Fields are mutable. Changing a field of an id that is already a HashMap key or HashSet
     * element changes its hash, and the id is then no longer found there.
     */
    public MachineId(String uuid, String discoverySourceName, String coreServerId) {
        this.uuid = uuid;
        this.discoverySourceName = discoverySourceName;
        this.coreServerId = coreServerId;
    }

    public static MachineId create(String uuid, String discoverySourceName, String coreServerId) {
        return new MachineId(uuid, discoverySourceName, coreServerId);
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getDiscoverySourceName() {
        return discoverySourceName;
    }

    public void setDiscoverySourceName(String discoverySourceName) {
        this.discoverySourceName = discoverySourceName;
    }

    public String getCoreServerId() {
        return coreServerId;
    }

    public void setCoreServerId(String coreServerId) {
        this.coreServerId = coreServerId;
    }

    /**
     * Hashes exactly the fields that equals compares, with null counted as 0, so equal ids hash
     * alike.
     */
    @Override
    public int hashCode() {
        int result = 1;
        result = 31 * result + (uuid == null ? 0 : uuid.hashCode());
        result = 31 * result + (discoverySourceName == null ? 0 : discoverySourceName.hashCode());
        result = 31 * result + (coreServerId == null ? 0 : coreServerId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // getClass rather than instanceof keeps equals symmetric: a subclass instance never equals
        // a MachineId.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        MachineId other = (MachineId) obj;
        return equal(uuid, other.uuid) && equal(discoverySourceName, other.discoverySourceName)
                && equal(coreServerId, other.coreServerId);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * The uuid followed by the discovery source name, or the core server id for a machine without
     * a uuid.
     */
    @Override
    public String toString() {
        // Examples: uuid "u1" and source "ds" give "u1@ds". No uuid and core server id "7" give
        // "7". All fields null give "null".
        if (uuid == null) {
            return String.valueOf(coreServerId);
        }
        return discoverySourceName == null ? uuid : uuid + "@" + discoverySourceName;
    }
}

/*
 * Describes one machine as the execution server receives it: the endpoint server id it belongs to,
 * its identifiers, addresses, OS family, protocol and credentials. It is a mutable bean with plain
 * getters and setters. Only setIps copies its input, and toString shows just enough to name the
 * machine in log text.
 */
package com.branovia.es;

import com.branovia.model.Credentials;
import com.branovia.os.OsFamily;

import java.util.ArrayList;
import java.util.List;

/**
 * A machine as the execution server knows it: the endpoint server it stands for, how it is
 * identified and reached, and the credentials to reach it with (null when it has none).
 */
public class EsMachine {

    private Long endpointServerId;

    private String uuid;

    private String discoverySourceName;

    private String coreServerId;

    private String name;

    /**
     * Starts as an empty list, so getIps never returns null unless a subclass changes that.
     */
    private List<String> ips = new ArrayList<>();

    private OsFamily osFamily;

    private String protocolInUse;

    private Credentials credentials;

    public Long getEndpointServerId() {
        return endpointServerId;
    }

    public void setEndpointServerId(Long endpointServerId) {
        this.endpointServerId = endpointServerId;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getIps() {
        return ips;
    }

    public void setIps(List<String> ips) {
        // Copies the given list, so later changes to the caller's list do not reach this machine;
        // null becomes an empty list. getIps returns this stored list itself, so edits through it
        // do change the machine.
        this.ips = ips == null ? new ArrayList<>() : new ArrayList<>(ips);
    }

    public OsFamily getOsFamily() {
        return osFamily;
    }

    public void setOsFamily(OsFamily osFamily) {
        this.osFamily = osFamily;
    }

    public String getProtocolInUse() {
        return protocolInUse;
    }

    public void setProtocolInUse(String protocolInUse) {
        this.protocolInUse = protocolInUse;
    }

    public Credentials getCredentials() {
        return credentials;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    @Override
    public String toString() {
        // Prints only the endpoint server id and name, for example "EsMachine[42, web01]". A null
        // field prints as "null".
        return "EsMachine[" + endpointServerId + ", " + name + "]";
    }
}

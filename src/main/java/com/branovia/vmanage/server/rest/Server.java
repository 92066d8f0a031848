/*
 * Describes one server for the REST API in two styles: connection URLs, identifiers, names, status
 * and tags are public fields assigned directly, several with only a getter, while the address
 * list, collection time, custom properties, machine type, cluster and data centre are private
 * fields behind getter and setter pairs. The server's own URL and its links come from
 * RestResource.
 */
package com.branovia.vmanage.server.rest;

import com.branovia.core.tags.dtos.OldTagDto;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.MachineType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * A server as the REST API reads and writes it.
 */
public class Server extends RestResource {

    /**
     * These three are URLs of related resources held as plain strings next to the inherited links;
     * no method here fills or reads them.
     */
    public String connectorUrl;

    public String vagentsUrl;

    public String verificationScriptUrl;

    public String coreid;

    public String uuid;

    public String vcenter;

    public String name;

    public String hostname;

    public String dnsname;

    /** The guest OS as the server's source names it. */
    public String os;

    public String osFullName;

    public String vmxPath;

    public String esxHostname;

    public EndpointServerStatus status;

    /**
     * Null until assigned; no empty set is created here.
     */
    public Set<OldTagDto> tags;

    private String ip;

    /**
     * Starts as an empty list, but setIps stores whatever list it receives by reference, null
     * included.
     */
    private List<String> ips = new ArrayList<>();

    /**
     * Stored by reference, so the getter returns the same Date object that was passed to the
     * setter.
     */
    private Date lastStatusCollected;

    /**
     * Unlike ips, it has no initial list, so it is null until setProperties is called.
     */
    private List<CustomPropertyDto> properties;

    private MachineType machineType;

    private String clusterName;

    private String dataCenterName;

    public String getName() {
        return name;
    }

    public String getHostname() {
        return hostname;
    }

    public String getDnsname() {
        return dnsname;
    }

    public String getOs() {
        return os;
    }

    public String getOsFullName() {
        return osFullName;
    }

    public String getUuid() {
        return uuid;
    }

    public String getVmxPath() {
        return vmxPath;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public List<String> getIps() {
        return ips;
    }

    public void setIps(List<String> ips) {
        this.ips = ips;
    }

    public Date getLastStatusCollected() {
        return lastStatusCollected;
    }

    public void setLastStatusCollected(Date lastStatusCollected) {
        this.lastStatusCollected = lastStatusCollected;
    }

    public List<CustomPropertyDto> getProperties() {
        return properties;
    }

    public void setProperties(List<CustomPropertyDto> properties) {
        this.properties = properties;
    }

    public MachineType getMachineType() {
        return machineType;
    }

    public void setMachineType(MachineType machineType) {
        this.machineType = machineType;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getDataCenterName() {
        return dataCenterName;
    }

    public void setDataCenterName(String dataCenterName) {
        this.dataCenterName = dataCenterName;
    }
}

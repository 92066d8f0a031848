/*
 * One row of the discovery source list, built by DiscoverySourceConverter.toDto from any stored
 * source. It holds only identity, type and connection state, not the settings.
 */
package com.branovia.management.discovery.gwt.entities;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.branovia.model.shared.ConnectionStatus;
import com.branovia.model.shared.DiscoverySourceType;

import java.io.Serializable;

/**
 * A discovery source as listed in the discovery sources table: its type and the state of its
 * connection, with the last error message if the connection failed.
 */
public class CDiscoverySource implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private DiscoverySourceType type;
    /**
     * DEACTIVATED for inactive sources, the monitoring result for active VSPHERE sources, and
     * UNKNOWN for the rest, as chosen in toDto.
     */
    private ConnectionStatus connectionStatus;
    /**
     * Set only in the VSPHERE branch of toDto, so it is null for every other type and for
     * deactivated sources.
     */
    private String errorMsg;

    public CDiscoverySource() {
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

    public DiscoverySourceType getType() {
        return type;
    }

    public void setType(DiscoverySourceType type) {
        this.type = type;
    }

    public ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    public void setConnectionStatus(ConnectionStatus connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}

package com.branovia.management.discovery.wsus.entities;

import com.branovia.management.discovery.entities.ActivatableDiscoverySource;
import com.branovia.model.shared.DiscoverySourceType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A WSUS server whose client computers become servers: its host (name or address, optionally
 * with ":port"; the WSUS port 8530 otherwise).
 */
@Entity
@Table(name = "wsusdiscoverysource")
public class WsusDiscoverySource extends ActivatableDiscoverySource {

    @Column(name = "host", nullable = false)
    private String host;

    protected WsusDiscoverySource() {
        setType(DiscoverySourceType.WSUS);
    }

    public WsusDiscoverySource(String name) {
        super(name, DiscoverySourceType.WSUS);
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    @Override
    public String getObjectDescription() {
        return "WSUS '" + getName() + "' (" + host + ")";
    }
}

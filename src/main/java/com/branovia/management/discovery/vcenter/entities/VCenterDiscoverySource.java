/*
 * JPA entity for a vCenter discovery source, kept in its own table beside the fields inherited
 * from ActivatableDiscoverySource; each setter returns the source itself, so settings can be
 * chained.
 */
package com.branovia.management.discovery.vcenter.entities;

import com.branovia.management.discovery.entities.ActivatableDiscoverySource;
import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.model.shared.DiscoverySourceType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A vCenter whose virtual machines become servers: its host (name or address, optionally with
 * ":port"), the account used to read it and the most calls per second made to it (none when
 * null).
 */
@Entity
@Table(name = "vcenterdiscoverysource")
public class VCenterDiscoverySource extends ActivatableDiscoverySource {

    @Column(name = "host", nullable = false)
    private String host;

    @Column(name = "username", nullable = false)
    private String userName;

    @Column(name = "password")
    private SecureString password;

    @Column(name = "callratelimit")
    private Integer callRateLimit;

    /**
     * No-argument constructor for JPA; it still sets the kind to VSPHERE, so an instance made this
     * way has the right type.
     */
    protected VCenterDiscoverySource() {
        setType(DiscoverySourceType.VSPHERE);
    }

    /**
     * Hands the name and the VSPHERE kind to the ActivatableDiscoverySource constructor.
     */
    public VCenterDiscoverySource(String name) {
        super(name, DiscoverySourceType.VSPHERE);
    }

    public String getHost() {
        return host;
    }

    /**
     * Returns this, so calls chain: new VCenterDiscoverySource(name).setHost(h).setUserName(u).
     */
    public VCenterDiscoverySource setHost(String host) {
        this.host = host;
        return this;
    }

    public String getUserName() {
        return userName;
    }

    public VCenterDiscoverySource setUserName(String userName) {
        this.userName = userName;
        return this;
    }

    public SecureString getPassword() {
        return password;
    }

    public VCenterDiscoverySource setPassword(SecureString password) {
        this.password = password;
        return this;
    }

    public Integer getCallRateLimit() {
        return callRateLimit;
    }

    public VCenterDiscoverySource setCallRateLimit(Integer callRateLimit) {
        this.callRateLimit = callRateLimit;
        return this;
    }

    @Override
    public String getObjectDescription() {
        // For name 'lab', user 'admin' and host 'vc1:443' this gives vCenter 'lab'
        // (admin@vc1:443). DiscoverySourceService uses it in its audit messages.
        return "vCenter '" + getName() + "' (" + userName + "@" + host + ")";
    }
}

/*
 * Client bean for a WSUS source with only a host besides id and name; its reported type is always
 * WSUS.
 */
package com.branovia.management.discovery.gwt.entities;

import com.branovia.model.shared.DiscoverySourceType;

/**
 * A WSUS server discovery source.
 */
public class CWsusDiscoverySource extends AbstractDiscoverySource {

    private static final long serialVersionUID = 1L;

    /**
     * Copied as is from the entity's host.
     */
    private String host;

    public CWsusDiscoverySource() {
    }

    @Override
    public DiscoverySourceType getDiscoverySourceType() {
        return DiscoverySourceType.WSUS;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }
}

/*
 * Client bean for a vCenter source, reporting type VSPHERE. The converter copies host, user name
 * and call rate limit and leaves the password null.
 */
package com.branovia.management.discovery.gwt.entities;

import com.branovia.model.shared.DiscoverySourceType;

/**
 * A vCenter discovery source.
 */
public class CVCenterDiscoverySource extends AbstractDiscoverySource {

    private static final long serialVersionUID = 1L;

    private String host;
    private String userName;
    /**
     * Not filled when converting from the entity.
     */
    private String password;
    /**
     * Boxed Integer copied as is from the entity, so a null passes through to the client.
     */
    private Integer callRateLimit;

    public CVCenterDiscoverySource() {
    }

    @Override
    public DiscoverySourceType getDiscoverySourceType() {
        return DiscoverySourceType.VSPHERE;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Integer getCallRateLimit() {
        return callRateLimit;
    }

    public void setCallRateLimit(Integer callRateLimit) {
        this.callRateLimit = callRateLimit;
    }
}

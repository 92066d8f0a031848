/*
 * Client bean for an Azure Resource Manager source: tenant, subscription and client ids plus the
 * client secret. The reported type is always ARM.
 */
package com.branovia.management.discovery.gwt.entities;

import com.branovia.model.shared.DiscoverySourceType;

/**
 * An Azure Resource Manager discovery source.
 */
public class CAzureResourceManagementDiscoverySource extends AbstractDiscoverySource {

    private static final long serialVersionUID = 1L;

    /**
     * Copied as is from the entity by the converter, like subscriptionId and clientId.
     */
    private String tenantId;
    private String subscriptionId;
    private String clientId;
    /**
     * DiscoverySourceConverter copies the three ids but not this value, so it arrives null on the
     * client.
     */
    private String clientSecret;

    public CAzureResourceManagementDiscoverySource() {
    }

    @Override
    public DiscoverySourceType getDiscoverySourceType() {
        return DiscoverySourceType.ARM;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }
}

/*
 * Persists an Azure Resource Manager discovery source: the tenant, subscription and application
 * ids, each required by its column, and the application secret held as a SecureString.
 * AzureResourceManagementDiscoverySourceService sets these fields from trimmed values. It writes
 * audit entries for changes, in part by comparing getObjectDescription.
 */
package com.branovia.management.discovery.azure.asm.entities;

import com.branovia.management.discovery.entities.ActivatableDiscoverySource;
import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.model.shared.DiscoverySourceType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * An Azure subscription whose virtual machines become servers, read through Azure Resource
 * Manager with an application (service principal) of the tenant.
 */
@Entity
@Table(name = "armdiscoverysource")
public class AzureResourceManagementDiscoverySource extends ActivatableDiscoverySource {

    @Column(name = "tenantid", nullable = false)
    private String tenantId;

    @Column(name = "subscriptionid", nullable = false)
    private String subscriptionId;

    @Column(name = "clientid", nullable = false)
    private String clientId;

    /**
     * A nullable column, unlike the three ids.
     */
    @Column(name = "clientsecret")
    private SecureString clientSecret;

    /**
     * JPA uses this when it rebuilds a row. It skips the naming constructor, so it sets the ARM
     * type itself.
     */
    protected AzureResourceManagementDiscoverySource() {
        setType(DiscoverySourceType.ARM);
    }

    public AzureResourceManagementDiscoverySource(String name) {
        super(name, DiscoverySourceType.ARM);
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

    public SecureString getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(SecureString clientSecret) {
        this.clientSecret = clientSecret;
    }

    @Override
    public String getObjectDescription() {
        // Shows only the name and subscription, so the service checks tenant and client id changes
        // by comparing the fields directly.
        return "Azure Resource Manager '" + getName() + "' (subscription " + subscriptionId + ")";
    }
}

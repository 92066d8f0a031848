/*
 * Maps server-side discovery source entities to the GWT client beans. toDto builds the list row
 * for any source and asks MonitoringScheduler for the live state of vCenter sources. Each
 * overloaded entityToDto builds the edit form of one source type; Java picks the overload at
 * compile time from the argument's static type. Every entityToDto returns null for a null entity,
 * copies id and name, and leaves any password or secret field and readMode unset.
 */
package com.branovia.management.discovery.gwt.services.impl;

import com.branovia.management.discovery.amazon.entities.AmazonDiscoverySource;
import com.branovia.management.discovery.azure.asm.entities.AzureResourceManagementDiscoverySource;
import com.branovia.management.discovery.entities.ActivatableDiscoverySource;
import com.branovia.management.discovery.gwt.entities.CActiveDirectoryDiscoverySource;
import com.branovia.management.discovery.gwt.entities.CAmazonDiscoverySource;
import com.branovia.management.discovery.gwt.entities.CAzureResourceManagementDiscoverySource;
import com.branovia.management.discovery.gwt.entities.CDiscoverySource;
import com.branovia.management.discovery.gwt.entities.CTagsImportStrategy;
import com.branovia.management.discovery.gwt.entities.CVCenterDiscoverySource;
import com.branovia.management.discovery.gwt.entities.CWsusDiscoverySource;
import com.branovia.management.discovery.ldap.entities.ActiveDirectoryDiscoverySource;
import com.branovia.management.discovery.monitoring.services.MonitoringScheduler;
import com.branovia.management.discovery.vcenter.entities.VCenterDiscoverySource;
import com.branovia.management.discovery.wsus.entities.WsusDiscoverySource;
import com.branovia.model.DiscoverySource;
import com.branovia.model.shared.ConnectionStatus;
import com.branovia.model.shared.DiscoverySourceType;

import java.util.ArrayList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Turns stored discovery sources into their client forms. Passwords and secrets are never sent:
 * the client shows a placeholder for them.
 */
@Component
public class DiscoverySourceConverter {

    /**
     * Consulted only for VSPHERE sources in toDto; the other conversions need no runtime state.
     */
    @Autowired
    private MonitoringScheduler monitoringScheduler;

    /**
     * The source for the list: a deactivated source is DEACTIVATED; a vCenter source has the
     * status of its last monitoring cycle; the others, which are not monitored, UNKNOWN.
     */
    public CDiscoverySource toDto(DiscoverySource discoverySource) {
        CDiscoverySource dto = new CDiscoverySource();
        dto.setId(discoverySource.getId());
        dto.setName(discoverySource.getName());
        dto.setType(discoverySource.getType());
        // Checked first, so a deactivated vCenter source shows DEACTIVATED without querying the
        // scheduler. Sources that are not an ActivatableDiscoverySource skip this test and are
        // placed by their type alone.
        if (discoverySource instanceof ActivatableDiscoverySource && !((ActivatableDiscoverySource) discoverySource).isActive()) {
            dto.setConnectionStatus(ConnectionStatus.DEACTIVATED);
        } else if (discoverySource.getType() == DiscoverySourceType.VSPHERE) {
            // Both values come from the scheduler for this source; this branch is the only place
            // errorMsg is set.
            dto.setConnectionStatus(monitoringScheduler.getConnectionStatus(discoverySource));
            dto.setErrorMsg(monitoringScheduler.getErrorMessage(discoverySource));
        } else {
            dto.setConnectionStatus(ConnectionStatus.UNKNOWN);
        }
        return dto;
    }

    public CVCenterDiscoverySource entityToDto(VCenterDiscoverySource entity) {
        // Null in, null out, so callers can pass the result of a lookup that found nothing.
        if (entity == null) {
            return null;
        }
        CVCenterDiscoverySource dto = new CVCenterDiscoverySource();
        dto.setId(entity.getId());
        dto.setName(entity.getName());
        dto.setHost(entity.getHost());
        dto.setUserName(entity.getUserName());
        // The password is not copied; the client receives null for it.
        dto.setCallRateLimit(entity.getCallRateLimit());
        return dto;
    }

    public CAmazonDiscoverySource entityToDto(AmazonDiscoverySource entity) {
        if (entity == null) {
            return null;
        }
        CAmazonDiscoverySource dto = new CAmazonDiscoverySource();
        dto.setId(entity.getId());
        dto.setName(entity.getName());
        // Only the access key goes out; the secret key is left null.
        dto.setAccessKey(entity.getAccessKey());
        // Converts by constant name: for example the entity's constant named ALL becomes
        // CTagsImportStrategy.ALL. A name with no client constant would make valueOf throw
        // IllegalArgumentException.
        dto.setTagsImportStrategy(entity.getTagsImportStrategy() == null ? null : CTagsImportStrategy.valueOf(entity.getTagsImportStrategy().name()));
        // A new ArrayList, so the bean never shares the entity's collection object; null stays
        // null.
        dto.setSpecificTagsToImport(entity.getSpecificTagsToImport() == null ? null : new ArrayList<>(entity.getSpecificTagsToImport()));
        return dto;
    }

    public CAzureResourceManagementDiscoverySource entityToDto(AzureResourceManagementDiscoverySource entity) {
        if (entity == null) {
            return null;
        }
        CAzureResourceManagementDiscoverySource dto = new CAzureResourceManagementDiscoverySource();
        dto.setId(entity.getId());
        dto.setName(entity.getName());
        dto.setTenantId(entity.getTenantId());
        dto.setSubscriptionId(entity.getSubscriptionId());
        // The client secret is not copied.
        dto.setClientId(entity.getClientId());
        return dto;
    }

    public CActiveDirectoryDiscoverySource entityToDto(ActiveDirectoryDiscoverySource entity) {
        if (entity == null) {
            return null;
        }
        CActiveDirectoryDiscoverySource dto = new CActiveDirectoryDiscoverySource();
        dto.setId(entity.getId());
        dto.setName(entity.getName());
        // The entity field is named hostname and the bean field host.
        dto.setHost(entity.getHostname());
        dto.setDomain(entity.getDomain());
        dto.setPort(entity.getPort());
        // The password is not copied. ssl and sslTrustAll pass through boxed.
        dto.setUserName(entity.getUserName());
        dto.setSsl(entity.getSsl());
        dto.setSslTrustAll(entity.getSslTrustAll());
        dto.setBaseDn(entity.getBaseDn());
        dto.setQuery(entity.getQuery());
        return dto;
    }

    public CWsusDiscoverySource entityToDto(WsusDiscoverySource entity) {
        if (entity == null) {
            return null;
        }
        CWsusDiscoverySource dto = new CWsusDiscoverySource();
        dto.setId(entity.getId());
        dto.setName(entity.getName());
        dto.setHost(entity.getHost());
        return dto;
    }
}

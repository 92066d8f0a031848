package com.branovia.management.discovery.services;

import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.localization.services.Messages;
import com.branovia.management.discovery.entities.ActivatableDiscoverySource;
import com.branovia.management.discovery.monitoring.services.MonitoringScheduler;
import com.branovia.management.discovery.repositories.DiscoverySourceRepository;
import com.branovia.management.discovery.vcenter.entities.VCenterDiscoverySource;
import com.branovia.model.DiscoverySource;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.DiscoverySourceType;
import com.branovia.model.shared.LogLevel;
import com.branovia.vmanage.server.service.VmService;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * What is common to the discovery sources of every kind: reading them, deleting them (with the
 * servers found there) and activating or deactivating them (the servers found so far stay).
 * vCenter sources are monitored while active.
 */
@Service
public class DiscoverySourceService {

    private static final Logger logger = LoggerFactory.getLogger(DiscoverySourceService.class);

    @Autowired
    private DiscoverySourceRepository repository;
    @Autowired
    private MonitoringScheduler monitoringScheduler;
    @Autowired
    private VmService vmService;
    @Autowired
    private LogService logService;
    @Autowired
    private AuthorizationService authorizationService;

    /**
     * All sources, by name.
     */
    @Transactional(readOnly = true)
    public List<DiscoverySource> readAll() {
        return repository.findAllByOrderByNameAsc();
    }

    /**
     * The source (of its own kind), or null when there is none with this id.
     */
    @Transactional(readOnly = true)
    public DiscoverySource readById(Long id) {
        return id == null ? null : repository.findById(id).orElse(null);
    }

    @Transactional(readOnly = true)
    public List<DiscoverySource> readByType(DiscoverySourceType type) {
        return repository.findByType(type);
    }

    @Transactional(readOnly = true)
    public boolean isExistsByName(String name) {
        return repository.existsByName(name);
    }

    /**
     * Stops the source's monitoring and deletes it with the servers found there.
     *
     * @throws IllegalArgumentException when there is no source of that name
     */
    @PreAuthorize("hasAuthority('MANAGE_DISCOVERY_SOURCE')")
    @Transactional
    public void delete(String name) {
        DiscoverySource discoverySource = readByName(name);
        monitoringScheduler.remove(discoverySource);
        List<EndpointServer> servers = vmService.findVmsRemovedFromDiscoverySources(discoverySource, Collections.emptyList());
        for (EndpointServer server : servers) {
            vmService.delete(server);
        }
        String description = describe(discoverySource);
        repository.delete(discoverySource);
        repository.flush();
        logger.info("Deleted {} with its {} servers", description, servers.size());
        writeToLog(Messages.message("ds.all.deleted", description));
    }

    /**
     * @throws IllegalArgumentException when there is no source of that name
     */
    @PreAuthorize("hasAuthority('MANAGE_DISCOVERY_SOURCE')")
    @Transactional
    public void activate(String name) {
        DiscoverySource discoverySource = readByName(name);
        if (setActive(discoverySource, true)) {
            if (discoverySource instanceof VCenterDiscoverySource) {
                monitoringScheduler.add((VCenterDiscoverySource) discoverySource);
            }
            writeToLog(Messages.message("ds.all.activated", describe(discoverySource)));
        }
    }

    /**
     * @throws IllegalArgumentException when there is no source of that name
     */
    @PreAuthorize("hasAuthority('MANAGE_DISCOVERY_SOURCE')")
    @Transactional
    public void deactivate(String name) {
        DiscoverySource discoverySource = readByName(name);
        if (setActive(discoverySource, false)) {
            monitoringScheduler.remove(discoverySource);
            writeToLog(Messages.message("ds.all.deactivated", describe(discoverySource)));
        }
    }

    private DiscoverySource readByName(String name) {
        DiscoverySource discoverySource = repository.findByName(name);
        Validate.notNull(discoverySource, Messages.message("ds.all.err.name.notFound", name));
        return discoverySource;
    }

    /**
     * Whether the state changed; it is stored at once, so the monitoring sees it.
     */
    private boolean setActive(DiscoverySource discoverySource, boolean active) {
        ActivatableDiscoverySource activatable = (ActivatableDiscoverySource) discoverySource;
        if (activatable.isActive() == active) {
            return false;
        }
        activatable.setActive(active);
        repository.flush();
        return true;
    }

    private static String describe(DiscoverySource discoverySource) {
        return discoverySource instanceof ActivatableDiscoverySource
                ? ((ActivatableDiscoverySource) discoverySource).getObjectDescription() : discoverySource.getName();
    }

    private void writeToLog(String message) {
        logService.log(LogLevel.AUDIT, message, null, authorizationService.readLoggedInUser());
    }
}

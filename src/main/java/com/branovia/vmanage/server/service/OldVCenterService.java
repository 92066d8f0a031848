/*
 * Creates, reads and updates vCenter discovery sources, each identified by a host and user name
 * pair, with the password kept as a SecureString. Create and update first check that no other
 * source already uses the same host and user, looking the host up both as given and as its
 * resolved IP. After a change, postCreate or postUpdate writes an audit entry for the logged-in
 * user and registers or replaces the source in the MonitoringScheduler. Create and update require
 * the MANAGE_DISCOVERY_SOURCE authority and run in one transaction.
 */
package com.branovia.vmanage.server.service;

import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.localization.services.Messages;
import com.branovia.management.discovery.monitoring.services.MonitoringScheduler;
import com.branovia.management.discovery.vcenter.entities.VCenterDiscoverySource;
import com.branovia.management.discovery.vcenter.repositories.VCenterDiscoverySourceRepository;
import com.branovia.management.discovery.vcenter.services.OldVCenterDiscoverySourceService;
import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.model.shared.DiscoverySourceType;
import com.branovia.model.shared.LogLevel;
import com.branovia.utils.network.DnsResolverUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class OldVCenterService implements OldVCenterDiscoverySourceService {

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private VCenterDiscoverySourceRepository repository;
    @Autowired
    private LogService logService;
    @Autowired
    private MonitoringScheduler monitoringScheduler;
    @Autowired
    private AuthorizationService authorizationService;
    @Autowired
    private SecureStringService secureStringService;
    @Autowired
    private DnsResolverUtil dnsResolverUtil;

    @PreAuthorize("hasAuthority('MANAGE_DISCOVERY_SOURCE')")
    @Transactional
    @Override
    public VCenterDiscoverySource create(String name, String host, String userName, String password, Integer callRateLimit) {
        Validate.notEmpty(name, Messages.message("ds.all.err.name.empty"));
        validateExistence(host, userName, null);
        validatePassword(password);
        // The guard skips building the log arguments when info logging is off.
        if (logger.isInfoEnabled()) {
            logger.info("creating vCenter discovery source '{}' on '{}({})'", name, host, userName);
        }
        // saveAndFlush writes the row right away, so postCreate gets the stored entity before the
        // audit entry and the scheduler registration.
        VCenterDiscoverySource discoverySource = repository.saveAndFlush(
            new VCenterDiscoverySource(name)
                .setHost(host)
                .setUserName(userName)
                .setPassword(secureStringService.secure(password))
                .setCallRateLimit(callRateLimit)
        );
        return postCreate(discoverySource);
    }

    @Transactional(readOnly = true)
    @Override
    public VCenterDiscoverySource readById(Long id) {
        // Returns null rather than throwing when no source has this id.
        return repository.findById(id).orElse(null);
    }

    @Transactional(readOnly = true)
    public VCenterDiscoverySource readByName(String name) {
        return repository.findByName(name);
    }

    @Transactional(readOnly = true)
    @Override
    public List<VCenterDiscoverySource> readAll() {
        return repository.findAll();
    }

    @PreAuthorize("hasAuthority('MANAGE_DISCOVERY_SOURCE')")
    @Transactional
    @Override
    public VCenterDiscoverySource update(Long id, String host, String userName, String password, Integer callRateLimit) {
        VCenterDiscoverySource discoverySource = repository.findById(id).orElse(null);
        // Validate.notNull throws IllegalArgumentException, so an unknown id stops the update
        // before anything is changed.
        Validate.notNull(discoverySource, Messages.message("ds.all.err.id.notFound", DiscoverySourceType.VSPHERE.name(), String.valueOf(id)));
        List<String> messages = new ArrayList<>();
        // The duplicate check runs only when host or user name differs, and passes the source's
        // own id so that a match on itself is allowed.
        if (!discoverySource.getHost().equals(host) || !discoverySource.getUserName().equals(userName)) {
            validateExistence(host, userName, discoverySource.getId());
            // The description is taken before the setters run, so the audit message shows the old
            // value next to the new one.
            String oldDescription = discoverySource.getObjectDescription();
            discoverySource.setHost(host);
            discoverySource.setUserName(userName);
            messages.add(Messages.message("ds.all.updated", oldDescription, discoverySource.getObjectDescription()));
        }
        validatePassword(password);
        // The new password is secured and compared with the stored SecureString, and it is
        // replaced and audited only when the two are not equal.
        SecureString secured = secureStringService.secure(password);
        if (!discoverySource.getPassword().equals(secured)) {
            discoverySource.setPassword(secured);
            messages.add(Messages.message("ds.vcenter.updated.password", discoverySource.getName()));
        }
        discoverySource.setCallRateLimit(callRateLimit);
        return postUpdate(discoverySource, messages);
    }

    private void validateHostAndUser(String host, String userName) {
        Validate.notEmpty(host, Messages.message("ds.err.vcenter.host.empty"));
        Validate.notEmpty(userName, Messages.message("ds.err.vcenter.user.empty"));
    }

    /**
     * existingId is null on create, so any match throws. On update, a match with the same id is
     * allowed. For example, updating source 5 to a host and user already held by source 8 throws,
     * naming source 8.
     */
    private void validateExistence(String host, String userName, Long existingId) {
        validateHostAndUser(host, userName);
        VCenterDiscoverySource discoverySource = repository.findByHostAndUserName(host, userName);

        if (discoverySource == null) {
            // A host given as a name can still match a source stored under its IP address, through
            // the resolver.
            discoverySource = repository.findByHostAndUserName(dnsResolverUtil.resolveIp(host), userName);
        }

        // getId().equals is used instead of ==, so Long ids compare by value.
        if (discoverySource != null && !discoverySource.getId().equals(existingId)) {
            throw new IllegalArgumentException(Messages.message("ds.err.vcenter.exists", discoverySource.getName()));
        }
    }

    private void validatePassword(String password) {
        Validate.notEmpty(password, Messages.message("ds.err.vcenter.password.empty"));
    }

    private VCenterDiscoverySource postCreate(VCenterDiscoverySource discoverySource) {
        writeToLog(Messages.message("ds.all.created", discoverySource.getObjectDescription()));
        monitoringScheduler.add(discoverySource);
        return discoverySource;
    }

    /**
     * The flush and the scheduler replace happen only when host, user or password changed, and
     * there is one audit entry per collected message.
     */
    private VCenterDiscoverySource postUpdate(VCenterDiscoverySource discoverySource, List<String> messages) {
        if (!messages.isEmpty()) {
            repository.flush();
            for (String message : messages) writeToLog(message);
            monitoringScheduler.replace(discoverySource);
        }
        return discoverySource;
    }

    private void writeToLog(String logMessage) {
        // Audit entries are logged at AUDIT level and carry the logged-in user read from the
        // AuthorizationService.
        logService.log(LogLevel.AUDIT, logMessage, null, authorizationService.readLoggedInUser());
    }
}

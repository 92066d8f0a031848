package com.branovia.vmanage.server.service;

import com.branovia.core.agents.entities.Agent;
import com.branovia.core.time.services.TimeService;
import com.branovia.model.Credentials;
import com.branovia.model.DiscoverySource;
import com.branovia.model.EndpointServer;
import com.branovia.model.EndpointVagent;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.MachineId;
import com.branovia.model.shared.MachineType;
import com.branovia.service.EndpointServerChangeListener;
import com.branovia.vmanage.server.client.model.BadDnsNameException;
import com.branovia.vmanage.server.client.model.BadGuestOSNameException;
import com.branovia.vmanage.server.client.model.BadIpStringException;
import com.branovia.vmanage.server.client.model.BadNodeNameException;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.EntityNotFoundException;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.InetAddressValidator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the servers: standalone servers added by hand, servers found by the discovery sources,
 * their status and custom properties.
 */
@Service
public class VmService {

    @PersistenceContext
    private EntityManager entityManager;

    @Autowired
    private InetAddressValidator inetAddressValidator;

    @Autowired
    private TimeService timeService;

    /** Keeps the execution server's view of the servers; absent on systems without one. */
    @Autowired(required = false)
    private EndpointServerChangeListener endpointServerChangeListener;

    /**
     * The server with this id, or null.
     */
    @Transactional(readOnly = true)
    public EndpointServer getVm(Long id) {
        return id == null ? null : entityManager.find(EndpointServer.class, id);
    }

    /**
     * The server with this machine id: by its core server id when the machine id has one, else by
     * its instance UUID within its discovery source. Null when there is none.
     */
    @Transactional(readOnly = true)
    public EndpointServer getVm(MachineId machineId) {
        if (machineId == null) {
            return null;
        }
        List<EndpointServer> servers;
        if (machineId.getCoreServerId() != null) {
            servers = entityManager
                    .createQuery("select e from EndpointServer e where e.coreServerId = :coreServerId", EndpointServer.class)
                    .setParameter("coreServerId", machineId.getCoreServerId())
                    .getResultList();
        } else if (machineId.getDiscoverySourceName() != null) {
            servers = entityManager.createQuery("select e from EndpointServer e where e.instanceUuid = :uuid"
                    + " and e.discoverySource.name = :discoverySourceName", EndpointServer.class)
                    .setParameter("uuid", machineId.getUuid())
                    .setParameter("discoverySourceName", machineId.getDiscoverySourceName())
                    .getResultList();
        } else {
            servers = entityManager.createQuery("select e from EndpointServer e where e.instanceUuid = :uuid"
                    + " and e.discoverySource is null", EndpointServer.class)
                    .setParameter("uuid", machineId.getUuid())
                    .getResultList();
        }
        return servers.isEmpty() ? null : servers.get(0);
    }

    /**
     * The servers that use these credentials.
     */
    @Transactional(readOnly = true)
    public List<EndpointServer> getVms(Credentials credentials) {
        return entityManager
                .createQuery("select e from EndpointServer e where e.credentials = :credentials order by e.id", EndpointServer.class)
                .setParameter("credentials", credentials)
                .getResultList();
    }

    /**
     * Every server, whoever asks.
     */
    @Transactional(readOnly = true)
    public List<EndpointServer> _getAllVms() {
        return entityManager.createQuery("select e from EndpointServer e order by e.id", EndpointServer.class)
                .getResultList();
    }

    /**
     * The agents installed on the server.
     */
    @Transactional(readOnly = true)
    public List<EndpointVagent> getAgentInstallations(Long vmId) {
        return entityManager.createQuery("select v from EndpointVagent v where v.endpointServer.id = :id order by v.id",
                EndpointVagent.class)
                .setParameter("id", vmId)
                .getResultList();
    }

    /**
     * The installation of this agent (name and version) on the server, or null.
     */
    @Transactional(readOnly = true)
    public EndpointVagent getAgentInstallation(Agent agent, Long vmId) {
        List<EndpointVagent> installations = entityManager.createQuery("select v from EndpointVagent v"
                + " where v.endpointServer.id = :id and v.name = :name and v.version = :version order by v.id", EndpointVagent.class)
                .setParameter("id", vmId)
                .setParameter("name", agent.getName())
                .setParameter("version", agent.getVersion())
                .getResultList();
        return installations.isEmpty() ? null : installations.get(0);
    }

    /**
     * Adds a standalone server, or updates the standalone server that has the same address. The
     * server needs a name, a DNS name, a valid IPv4 or IPv6 address and a full OS name. A new
     * server gets a core server id and its discovery time.
     */
    @Transactional(rollbackFor = Exception.class)
    public EndpointServer addOrUpdateStandaloneServer(EndpointServer vm)
            throws BadIpStringException, BadNodeNameException, BadDnsNameException, BadGuestOSNameException {
        if (StringUtils.isBlank(vm.getName())) {
            throw new BadNodeNameException("name must not be empty");
        }
        if (StringUtils.isBlank(vm.getDnsName())) {
            throw new BadDnsNameException("dns must not be empty");
        }
        String ip = vm.getIps() == null || vm.getIps().isEmpty() ? null : vm.getIps().get(0);
        if (ip == null || !inetAddressValidator.isValid(ip.trim())) {
            throw new BadIpStringException("bad ip string: " + ip);
        }
        if (StringUtils.isBlank(vm.getGuestOSFullName())) {
            throw new BadGuestOSNameException("guest OS must not be empty");
        }
        vm.setIp(ip.trim());
        if (vm.getType() == null) {
            vm.setType(MachineType.STANDALONE);
        }

        EndpointServer existing = findStandaloneByIp(ip.trim());
        EndpointServer saved;
        if (existing != null) {
            copyStandaloneFields(vm, existing);
            saved = existing;
        } else {
            if (vm.getCoreServerId() == null) {
                vm.setCoreServerId(UUID.randomUUID().toString());
            }
            if (vm.getInitialDiscoveredTime() == null) {
                vm.setInitialDiscoveredTime(new Date(timeService.readCurrentTimeMs()));
            }
            entityManager.persist(vm);
            saved = vm;
        }
        informExecutionServer(saved);
        return saved;
    }

    private EndpointServer findStandaloneByIp(String ip) {
        List<EndpointServer> servers = entityManager.createQuery(
                "select e from EndpointServer e join e.ips ip where e.type = :type and ip = :ip order by e.id", EndpointServer.class)
                .setParameter("type", MachineType.STANDALONE)
                .setParameter("ip", ip)
                .getResultList();
        return servers.isEmpty() ? null : servers.get(0);
    }

    private static void copyStandaloneFields(EndpointServer from, EndpointServer to) {
        to.setName(from.getName());
        to.setHostName(from.getHostName());
        to.setDnsName(from.getDnsName());
        to.setGuestOS(from.getGuestOS());
        to.setGuestOSFullName(from.getGuestOSFullName());
        to.setOsFamily(from.getOsFamily());
        to.setOsArchitecture(from.getOsArchitecture());
        to.setOsName(from.getOsName());
        if (from.getPowerState() != null) {
            to.setPowerState(from.getPowerState());
        }
        if (from.getInstanceUuid() != null) {
            to.setInstanceUuid(from.getInstanceUuid());
        }
        if (from.getVmxPath() != null) {
            to.setVmxPath(from.getVmxPath());
        }
        if (from.getProperties() != null) {
            to.setProperties(from.getProperties());
        }
        if (from.getClusterName() != null) {
            to.setClusterName(from.getClusterName());
        }
        if (from.getDataCenterName() != null) {
            to.setDataCenterName(from.getDataCenterName());
        }
    }

    /**
     * Replaces the server's custom properties (a JSON object). A missing server fails with
     * EntityNotFoundException.
     */
    @Transactional
    public void updateCustomEndpointProperties(long id, String propertiesJson) {
        EndpointServer server = entityManager.find(EndpointServer.class, id);
        if (server == null) {
            throw new EntityNotFoundException("No server with id " + id);
        }
        server.setProperties(propertiesJson);
    }

    @Transactional
    public void updateVmStatus(EndpointServer vm, EndpointServerStatus status) {
        EndpointServer server = entityManager.find(EndpointServer.class, vm.getId());
        if (server != null) {
            server.setStatus(status);
        }
        vm.setStatus(status);
    }

    /**
     * Deletes the server with its addresses, tags, hardware state, agent installations, native
     * agents and compliance exceptions; its task items stay without a server.
     */
    @Transactional
    public void delete(EndpointServer vm) {
        EndpointServer server = entityManager.contains(vm) ? vm : entityManager.find(EndpointServer.class, vm.getId());
        if (server != null) {
            // the server's task items stay, without it; a bulk update also drops their cached copies
            entityManager.createQuery("update AgentTaskItem i set i.endpointServer = null where i.endpointServer = :server")
                    .setParameter("server", server).executeUpdate();
            entityManager.remove(server);
        }
    }

    /**
     * The server this discovery source knows by this instance UUID, or null.
     */
    @Transactional(readOnly = true)
    public EndpointServer findVm(DiscoverySource discoverySource, String instanceUuid) {
        List<EndpointServer> servers = entityManager.createQuery("select e from EndpointServer e"
                + " where e.discoverySource = :discoverySource and e.instanceUuid = :uuid", EndpointServer.class)
                .setParameter("discoverySource", discoverySource)
                .setParameter("uuid", instanceUuid)
                .getResultList();
        return servers.isEmpty() ? null : servers.get(0);
    }

    /**
     * The server with this instance UUID that no discovery source holds, or null.
     */
    @Transactional(readOnly = true)
    public EndpointServer findVmWithoutDiscoverySource(String instanceUuid) {
        List<EndpointServer> servers = entityManager.createQuery("select e from EndpointServer e"
                + " where e.discoverySource is null and e.instanceUuid = :uuid", EndpointServer.class)
                .setParameter("uuid", instanceUuid)
                .getResultList();
        return servers.isEmpty() ? null : servers.get(0);
    }

    /**
     * The servers of the discovery source whose instance UUID is not among the ones it still
     * reports.
     */
    @Transactional(readOnly = true)
    public List<EndpointServer> findVmsRemovedFromDiscoverySources(DiscoverySource discoverySource,
            Collection<String> existingInstanceUuids) {
        List<EndpointServer> servers = entityManager.createQuery("select e from EndpointServer e"
                + " where e.discoverySource = :discoverySource order by e.id", EndpointServer.class)
                .setParameter("discoverySource", discoverySource)
                .getResultList();
        servers.removeIf(server -> server.getInstanceUuid() != null && existingInstanceUuids.contains(server.getInstanceUuid()));
        return servers;
    }

    /**
     * Stores a server found by a discovery source; it gets a core server id and its discovery
     * time when it has none.
     */
    @Transactional
    public EndpointServer createByDiscoverySource(EndpointServer vm) {
        if (vm.getCoreServerId() == null) {
            vm.setCoreServerId(UUID.randomUUID().toString());
        }
        if (vm.getInitialDiscoveredTime() == null) {
            vm.setInitialDiscoveredTime(new Date(timeService.readCurrentTimeMs()));
        }
        entityManager.persist(vm);
        informExecutionServer(vm);
        return vm;
    }

    @Transactional
    public EndpointServer updateVmByDiscoverySource(EndpointServer vm) {
        EndpointServer merged = entityManager.merge(vm);
        informExecutionServer(merged);
        return merged;
    }

    /**
     * Gives the servers of the discovery source that run on this host the host's new label.
     */
    @Transactional
    public void updateVmHostLabelByDiscoverySource(DiscoverySource discoverySource, String hostRef, String hostLabel) {
        List<EndpointServer> servers = entityManager.createQuery("select e from EndpointServer e"
                + " where e.discoverySource = :discoverySource and e.esxHostName = :hostRef", EndpointServer.class)
                .setParameter("discoverySource", discoverySource)
                .setParameter("hostRef", hostRef)
                .getResultList();
        for (EndpointServer server : servers) {
            server.setHostLabel(hostLabel);
        }
    }

    private void informExecutionServer(EndpointServer server) {
        if (endpointServerChangeListener != null) {
            endpointServerChangeListener.onEndpointServerAddedOrChanged(server);
        }
    }

    /** The full names of the Branovia packages installed on the servers (activities: connector packages). */
    @Transactional(readOnly = true)
    public List<String> getInstalledBranoviaPackageFullNamesByVMFilter(List<Long> vmIds) {
        List<String> names = new java.util.ArrayList<>();
        for (Long id : getInstalledBranoviaPackageIdsByVMFilter(vmIds)) {
            names.add(entityManager.find(com.branovia.model.AgentPackage.class, id).getFullName());
        }
        return names;
    }

    /** The ids of the Branovia packages installed on the servers (activities: connector packages). */
    @Transactional(readOnly = true)
    public List<Long> getInstalledBranoviaPackageIdsByVMFilter(List<Long> vmIds) {
        return vmIds.isEmpty() ? new java.util.ArrayList<>() : entityManager.createQuery("select distinct v.agentPackage.id from EndpointVagent v"
                + " where v.endpointServer.id in :ids and lower(v.agentPackage.agentName) like 'branovia%'", Long.class)
                .setParameter("ids", vmIds).getResultList();
    }
}

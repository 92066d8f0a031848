/*
 * Turns persisted endpoint servers into client-side CVm objects and bundles them into a CVmData
 * for the management UI. toVmsData loads every agent installation, native agent and permitted tool
 * version for the whole batch in one read each, and groups the results by server id. It then
 * converts each server with those lists and with its per-status task counts from
 * groupByQueryResult. Each CVm also gets hardware figures as readable sizes, unmanaged causes
 * checked only for VM-type machines, and a copy of the CvmMessages properties.
 */
package com.branovia.vmanage.server.service;

import ch.lambdaj.Lambda;

import com.google.common.base.Strings;
import com.branovia.annotations.performance.Measure;
import com.branovia.core.activities.entities.ItemStatusAndAgentAndCount;
import com.branovia.core.agents.entities.Agent;
import com.branovia.core.agents.entities.ToolVersionBo;
import com.branovia.core.agents.services.ToolVersionService;
import com.branovia.core.installations.services.VirtualInstallationService;
import com.branovia.management.agents.discovery.repositories.projection.EpNativeAgentProjection;
import com.branovia.management.agents.discovery.services.EndpointNativeAgentService;
import com.branovia.model.EndpointServer;
import com.branovia.model.EndpointVagent;
import com.branovia.model.HardwareState;
import com.branovia.model.Partition;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.MachineType;
import com.branovia.model.shared.OsInfo;
import com.branovia.model.shared.UnmanageCause;
import com.branovia.model.shared.VmToolsRunningStatus;
import com.branovia.os.OsArchitecture;
import com.branovia.os.OsFamily;
import com.branovia.os.OsName;
import com.branovia.utils.CustomPropertiesJsonUtils;
import com.branovia.vmanage.server.client.model.CCredentials;
import com.branovia.vmanage.server.client.model.CNativeAgent;
import com.branovia.vmanage.server.client.model.CPartition;
import com.branovia.vmanage.server.client.model.CTag;
import com.branovia.vmanage.server.client.model.CVAgent;
import com.branovia.vmanage.server.client.model.CVm;
import com.branovia.vmanage.server.client.model.CVmData;
import com.branovia.vmanage.server.gwtrpc.CConvertor;
import com.branovia.vmanage.server.utils.CvmMessages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component with no mutable state of its own beyond the injected services, so one instance
 * can convert many batches.
 */
@Component
public class EndpointServerGwtConverter {
    private static Logger log = LoggerFactory.getLogger(EndpointServerGwtConverter.class);

    @Autowired private VirtualInstallationService virtualInstallationService;
    @Autowired private CustomPropertiesJsonUtils customPropertiesJsonUtils;
    @Autowired private ToolVersionService toolVersionService;
    @Autowired private EndpointNativeAgentService nativeAgentService;


    /**
     * Returns the per-server list in the input order plus every installed and native agent seen
     * across the batch; the two aggregate collections are HashSets, so equal agents from different
     * servers appear once. An empty server list skips all service reads and yields empty
     * collections.
     */
    @Measure(logLevel = Measure.LogLevel.INFO)
    public CVmData toVmsData(List<EndpointServer> servers,
            Map<Long, Map<AgentTaskItemStatus, List<ItemStatusAndAgentAndCount>>> groupByQueryResult) {
        List<CVm> result = new ArrayList<>(servers.size());
        Collection<CVAgent> installedAgents = new HashSet<>();
        Collection<CNativeAgent> nativeAgents = new HashSet<>();
        if (!servers.isEmpty()) {
            // Both lookups are done once for the whole batch so the per-server loop only does map
            // reads; servers absent from either map have no installations or no native agents.
            Map<Long, List<CVAgent>> installations = convertToCvAgentsPerServer(servers, groupByQueryResult);
            Map<Long, List<CNativeAgent>> natives = convertToNativeAgentsPerServer(servers);
            for (EndpointServer endpointServer : servers) {
                Collection<CVAgent> cvAgents = installations.get(endpointServer.getId());
                Map<AgentTaskItemStatus, List<ItemStatusAndAgentAndCount>> statusesAndAgentsForMachine = groupByQueryResult.get(endpointServer.getId());
                // groupByQueryResult may have no entry for a server, so a null status map is
                // passed through and convert treats it as no queued or active work.
                CVm cvm = convert(endpointServer, (cvAgents == null) ? Collections.emptyList() : cvAgents, statusesAndAgentsForMachine);

                List<CNativeAgent> nativeAgentList = natives.get(endpointServer.getId());
                // Servers without native agents get a fresh empty list rather than null, so the
                // addAll below and later client code can iterate it.
                cvm.setNativeAgents(nativeAgentList != null ? nativeAgentList : new ArrayList<>());

                nativeAgents.addAll(cvm.getNativeAgents());
                installedAgents.addAll(cvm.getvAgents());
                result.add(cvm);
            }
        }
        return new CVmData(result, installedAgents, nativeAgents);
    }

    /**
     * Reads native agents for all server ids in one call and groups them by the id of their
     * endpoint server; only servers with at least one native agent get a key.
     */
    private Map<Long, List<CNativeAgent>> convertToNativeAgentsPerServer(List<EndpointServer> servers) {
        List<Long> ids = Lambda.extract(servers, Lambda.on(EndpointServer.class).getId());
        List<EpNativeAgentProjection> nativeAgentList = nativeAgentService.read(ids);
        Map<Long, List<EpNativeAgentProjection>> endpointIdToNatives = nativeAgentList.stream()
                .collect(Collectors.groupingBy(e -> e.getEndpointServer().getId()));

        Map<Long, List<CNativeAgent>> result = new HashMap<>();
        for(Map.Entry<Long, List<EpNativeAgentProjection>> entry: endpointIdToNatives.entrySet()){
            result.put(entry.getKey(), convertNativeAgents(entry.getValue()));
        }
        return result;
    }

    private List<CNativeAgent> convertNativeAgents(List<EpNativeAgentProjection> nativeAgentInstallations) {
        return nativeAgentInstallations.stream().map(CConvertor::convert).collect(Collectors.toList());
    }

    /**
     * Only these four families count as supported; a null or any other family returns false.
     */
    private boolean isOsSupported(OsFamily os) {
        return OsFamily.WINDOWS.equals(os) ||
                OsFamily.LINUX.equals(os) ||
                OsFamily.SOLARIS.equals(os) ||
                OsFamily.AIX.equals(os);
    }

    /**
     * Builds one CVm from a server, its already converted agents and its task status map, which
     * may be null.
     */
    private CVm convert(EndpointServer vm, Collection<CVAgent> cvAgents,
                        Map<AgentTaskItemStatus, List<ItemStatusAndAgentAndCount>> statusesAndAgentsForMachine) {
        Set<CTag> tags = CConvertor.convertTags(vm.getTags());
        CCredentials credentials = CConvertor.convert(vm.getCredentials());

        boolean hasQueuedInstallations = false;
        boolean hasActiveInstallations = false;
        // The machine counts as queued if UNKNOWN or SCHEDULED is a key and as active if QUEUED is
        // a key, judged by key presence alone without looking at counts; the per-agent checks
        // further down test UNKNOWN and QUEUED with counts above zero instead.
        if (statusesAndAgentsForMachine != null) {
            hasQueuedInstallations = statusesAndAgentsForMachine.containsKey(AgentTaskItemStatus.UNKNOWN) ||
                    statusesAndAgentsForMachine.containsKey(AgentTaskItemStatus.SCHEDULED);
            hasActiveInstallations = statusesAndAgentsForMachine.containsKey(AgentTaskItemStatus.QUEUED);
        }
        // Copies into a new ArrayList before sorting because toVmsData may pass an immutable empty
        // list, and sorting that copy keeps the caller's collection untouched.
        List<CVAgent> agents = new ArrayList<>(cvAgents);
        Collections.sort(agents, new Comparator<CVAgent>() {
            @Override
            public int compare(CVAgent o1, CVAgent o2) {
                return o1.getFullName().compareTo(o2.getFullName());
            }
        });

        CVm cVm =new CVm(agents);
        cVm.setId(vm.getId());
        cVm.setIps(vm.getIps());
        cVm.setName(vm.getName());
        cVm.setHostName(vm.getHostName());
        cVm.setDnsName(vm.getDnsName());
        cVm.setStatus(vm.getStatus());
        cVm.setVirtualHost(vm.getEsxHostName());
        // Only VM-type machines carry a host label, with null turned into an empty string; every
        // other type gets an empty label.
        if (MachineType.VM.equals(vm.getType())) {
            cVm.setHostLabel(Strings.nullToEmpty(vm.getHostLabel()));
        } else {
            cVm.setHostLabel("");
        }
        cVm.setVmxName(vm.getVmxPath());
        cVm.setGuestOS(vm.getGuestOS());
        cVm.setAwsPublicDnsName(vm.getAwsPublicDnsName());
        cVm.setAwsPublicIpAddress(vm.getAwsPublicIpAddress());
        cVm.setAwsRegion(vm.getAwsRegion());
        cVm.setAwsLocation(vm.getAwsZone());
        cVm.setAwsInstanceType(vm.getAwsInstanceType());
        cVm.setAwsVirtualzation(vm.getAwsVirtualzation());
        cVm.setAwsLaunchTime(vm.getAwsLaunchTime());
        cVm.setGuestOSFullName(vm.getGuestOSFullName());
        cVm.setVmPowerState(vm.getPowerState());
        cVm.setToolsStatus(vm.getToolsStatus());
        cVm.setToolsRunningStatus(vm.getToolsRunningStatus());
        cVm.setToolsVersion(vm.getToolsVersion());
        cVm.setMachineType(vm.getType());
        cVm.setDiscoverySourceType(vm.getDiscoverySource() != null ? vm.getDiscoverySource().getType() : null);
        cVm.setTags(tags);
        cVm.setProperties(customPropertiesJsonUtils.toMap(vm.getProperties()));
        cVm.setVlinkStatus(vm.getVlinkStatus());
        cVm.setVlinkState(vm.getVlinkState());
        cVm.setVlinkVersion(vm.getVlinkVersion());
        cVm.setProtocolInUse(vm.getProtocolInUse());
        cVm.setMachineId(vm.getMachineId());
        cVm.setCredentials(credentials);
        cVm.setHasActiveInstallations(hasActiveInstallations);
        cVm.setHasQueuedInstallations(hasQueuedInstallations);
        cVm.setSupportedPushAccountTypes(vm.getSupportedPushAccountTypes());
        cVm.setLastStatusCollected(vm.getLastStatusCollected());
        cVm.setOsInfo(getOsInfo(vm.getOsFamily(), vm.getOsArchitecture(), vm.getOsName()));
        cVm.setDiscoveryTime(vm.getInitialDiscoveredTime());
        cVm.setClusterName(vm.getClusterName());
        cVm.setDatacenterName(vm.getDataCenterName());
        cVm.setCoreServerUrl(vm.getCoreServerUrl());

        // Hardware figures are set only when a hardware state exists; otherwise the CPU, memory,
        // storage, partition and timestamp fields stay at whatever CVm starts with. Sizes arrive
        // in KB and become text through humanReadableByteCount.
        HardwareState hardwareState = vm.getHardwareState();
        if (hardwareState != null){
            cVm.setCpuCount(hardwareState.getCpuCount());
            cVm.setCpuUtilizationMedian(hardwareState.getCpuUtilizationMedianPercentage());
            cVm.setMemory(convert(hardwareState.getMemTotalKB()));
            cVm.setMemoryUtilizationMedian(convert(hardwareState.getMemUtilizationMedianKB()));
            cVm.setStorage(convert(hardwareState.getDiskSpaceKB()));
            cVm.setStorageUtilization(convert(hardwareState.getDiskUtilizationKB()));
            // The reported time is used as epoch milliseconds for the Date; a null time leaves the
            // Date null.
            cVm.setMeasurementsReportedTime(hardwareState.getReportedTime() != null ? new Date(hardwareState.getReportedTime()) : null);
            cVm.setPartitions(convert(hardwareState.getPartitions()));
        }


        // Runs after all fields are set, because the causes are derived from the server's type,
        // status, tools and OS values.
        addUnManagedCausesIfNeeded(vm, cVm);
        copyStaticMessages(cVm);

        return cVm;
    }

    /**
     * A null partition collection becomes an empty immutable list, and each partition keeps its
     * order.
     */
    private List<CPartition> convert(Collection<Partition> partitions){
        if(partitions == null){
            return Collections.emptyList();
        }

        List<CPartition> converted = new ArrayList<>(partitions.size());
        for (Partition partition : partitions) {
            converted.add(convert(partition));
        }
        return converted;
    }

    private CPartition convert(Partition partition){
        return new CPartition()
                .setName(partition.getName())
                .setAllocated(convert(partition.getAllocated()))
                .setUtilized(convert(partition.getUtilized()))
                .setPercentage(partition.getPercentage());
    }

    /**
     * Null sizes stay null so the client can tell a missing value from zero.
     */
    private String convert(Long sizeInKB) {
        if(sizeInKB != null){
            return humanReadableByteCount(sizeInKB);
        }
        return null;
    }

    /**
     * Multiplies KB by 1024 to get bytes, picks the exponent from the base-1024 logarithm and
     * prints two decimals with a binary prefix. Example: 1 gives 1024 bytes and exponent 1, so
     * "1.00 KiB"; 1536 gives 1572864 bytes and exponent 2, so "1.50 MiB". Only 0 or negative input
     * falls below 1024 bytes, giving "0 B" or for -1 "-1024 B". String.format uses the default
     * locale, so the decimal separator can differ.
     */
    public String humanReadableByteCount(long kb) {
        int unit = 1024;
        long bytes = kb*unit;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = ("KMGTPE").charAt(exp-1) + "i";
        return String.format("%.2f %sB", bytes / Math.pow(unit, exp), pre);
    }


    /**
     * Reads every installation for the batch in one call and tool versions once, then converts
     * each installation with its per-agent queued and active flags and matching tool version;
     * installations with no endpoint server are skipped.
     */
    private Map<Long, List<CVAgent>> convertToCvAgentsPerServer(List<EndpointServer> servers,
                                                                Map<Long, Map<AgentTaskItemStatus, List<ItemStatusAndAgentAndCount>>> groupByQueryResult) {
        Map<Long, List<CVAgent>> result = new HashMap<>();
        List<EndpointVagent> endpointVagents = getEndpointVagents(servers);
        Map<Agent, ToolVersionBo> agentToToolBo = mapAllPermittedToolsByAgent();
        for (EndpointVagent installation : endpointVagents) {
            EndpointServer endpointServer = installation.getEndpointServer();
            if (endpointServer != null) {
                boolean hasQueuedInstallationsForAgentOnMachine = hasQueuedInstallationForAgentOnMachine(groupByQueryResult, installation.getAgent(), endpointServer);
                boolean hasActiveInstallationsForAgentOnMachine = hasActiveInstallationForAgentOnMachine(groupByQueryResult, installation.getAgent(), endpointServer);
                // Lookup relies on Agent equality built from name and version; with no matching
                // tool version, null is passed to the converter.
                ToolVersionBo toolVersionBo = agentToToolBo.get(installation.getAgent());
                CVAgent cvAgent = CConvertor.convert(installation, hasQueuedInstallationsForAgentOnMachine, hasActiveInstallationsForAgentOnMachine, toolVersionBo);
                // Groups by the installation's own server id, creating the list on the first
                // installation for that server.
                result.computeIfAbsent(endpointServer.getId(), k -> new LinkedList<>()).add(cvAgent);
            }
        }
        return result;
    }

    /**
     * Keys each tool version by an Agent built from its name and version; if two entries share
     * both, the later one read replaces the earlier.
     */
    private Map<Agent, ToolVersionBo> mapAllPermittedToolsByAgent() {
        List<ToolVersionBo> read = toolVersionService.read();
        Map<Agent, ToolVersionBo> agentToToolBo = new HashMap<>();
        for (ToolVersionBo toolVersionBo : read) {
            agentToToolBo.put(new Agent(toolVersionBo.getName(), toolVersionBo.getVersion()), toolVersionBo);
        }
        return agentToToolBo;
    }

    private OsInfo getOsInfo(OsFamily family, OsArchitecture architecture, OsName name) {
        OsInfo osInfo = new OsInfo();
        osInfo.setFamily(CConvertor.convert(family));
        osInfo.setArchitecture(CConvertor.convert(architecture));
        osInfo.setName(CConvertor.convert(name));
        return osInfo;
    }

    /**
     * Copies every key of the CvmMessages properties onto each CVm, so each machine in the batch
     * carries the full message set.
     */
    private void copyStaticMessages(CVm vm) {
        Properties prp = CvmMessages.getProperties();
        for (Object keyObj : prp.keySet()) {
            String key = keyObj.toString();
            vm.setStaticMessage(key, prp.getProperty(key));
        }
    }

    /**
     * Only VM-type machines are checked; the four checks run in a fixed order and each non-null
     * cause is added, so one VM can collect several causes.
     */
    private void addUnManagedCausesIfNeeded(EndpointServer vm, CVm cVm) {
        if (MachineType.VM.equals(vm.getType())) {
            addUnManagedCausesToCvm(cVm, getToolsVersionUnmanagedCause(vm));
            addUnManagedCausesToCvm(cVm, getToolsStatusUnmanagedCause(vm));
            addUnManagedCausesToCvm(cVm, getVmStatusUnmanagedCause(vm));
            addUnManagedCausesToCvm(cVm, getOperatingSystemUnmanagedCause(vm));
        }
    }

    private void addUnManagedCausesToCvm(CVm cVm, UnmanageCause cause) {
        if (null != cause) {
            cVm.addUnmanagedCause(cause);
        }
    }

    private UnmanageCause getVmStatusUnmanagedCause(EndpointServer vm) {
        if (EndpointServerStatus.INVALID_CREDENTIALS.equals(vm.getStatus())) {
            return UnmanageCause.NO_VALID_CREDENTIALS;
        }
        if (EndpointServerStatus.BLOCKED_BY_QUESTION.equals(vm.getStatus())) {
        	return UnmanageCause.BLOCKED_BY_QUESTION;
        }
        return null;
    }

    /**
     * No version means no cause. A trimmed integer of at least 8290 means no cause; a lower
     * integer, or text that is not an integer, yields OLD_TOOLS_VERSION. Example: " 8000 " trims
     * to 8000 and is reported as old, while "10.2" fails to parse, is logged and is also reported
     * as old.
     */
    private UnmanageCause getToolsVersionUnmanagedCause(EndpointServer vm) {
        try {
        	if (null == vm.getToolsVersion()) {
        		return null;
        	}
        	Integer toolsVersion = Integer.valueOf(vm.getToolsVersion().trim());
            if (toolsVersion >= 8290) 
            	return null;
        } catch (NumberFormatException e) {
            log.error("Tools version isn't integer", e);
        }

    	return UnmanageCause.OLD_TOOLS_VERSION;
    }

    /**
     * Per-agent queued state looks only at UNKNOWN, unlike the machine-level flag in convert,
     * which also counts SCHEDULED.
     */
    private boolean hasQueuedInstallationForAgentOnMachine(Map<Long, Map<AgentTaskItemStatus, List<ItemStatusAndAgentAndCount>>> groupByQueryResult, Agent agent, EndpointServer endpointServer) {
        return hasInstallationsByStatus(AgentTaskItemStatus.UNKNOWN, groupByQueryResult, agent, endpointServer);
    }

    private boolean hasActiveInstallationForAgentOnMachine(Map<Long, Map<AgentTaskItemStatus, List<ItemStatusAndAgentAndCount>>> groupByQueryResult, Agent agent, EndpointServer endpointServer){
        return hasInstallationsByStatus(AgentTaskItemStatus.QUEUED, groupByQueryResult, agent, endpointServer);
    }

    /**
     * Returns true if any entry under the given status for this server names an equal agent with a
     * count above zero. A server or status missing from the map, a null agent or a zero count all
     * give false. The loop does not stop at the first match, but the result is the same.
     */
    private boolean hasInstallationsByStatus(AgentTaskItemStatus status, Map<Long, Map<AgentTaskItemStatus, List<ItemStatusAndAgentAndCount>>> groupByQueryResult, Agent agent, EndpointServer endpointServer) {
        boolean hasInstallationsForAgentOnMachine = false;
        Map<AgentTaskItemStatus, List<ItemStatusAndAgentAndCount>> vmGroupByResults = groupByQueryResult.get(endpointServer.getId());
        if (vmGroupByResults != null) {
            Collection<ItemStatusAndAgentAndCount> unknownStatusAgentForMachine = vmGroupByResults.get(status);
            if (unknownStatusAgentForMachine != null) {
                for (ItemStatusAndAgentAndCount agentAndCount : unknownStatusAgentForMachine) {
                    if (agentAndCount.getAgent() != null && agentAndCount.getAgent().equals(agent) && agentAndCount.getCount() > 0) {
                        hasInstallationsForAgentOnMachine = true;
                    }
                }
            }
        }
        return hasInstallationsForAgentOnMachine;
    }

    /**
     * Anything other than RUNNING, null included, counts as tools not running.
     */
    private UnmanageCause getToolsStatusUnmanagedCause(EndpointServer vm) {
        if (!VmToolsRunningStatus.RUNNING.equals(vm.getToolsRunningStatus())) {
            return UnmanageCause.TOOLS_NOT_RUNNING;
        }
        return null;
    }

    private UnmanageCause getOperatingSystemUnmanagedCause(EndpointServer vm) {
        boolean noConnectorInstalled = Strings.isNullOrEmpty(vm.getVlinkVersion());
        // An unsupported OS is only reported when the machine has no connector installed.
        if (noConnectorInstalled && !isOsSupported(vm.getOsFamily())) {
            return UnmanageCause.NON_SUPPORTED_OS;
        }
        return null;
    }

    /**
     * Reads the installations for all servers' ids in a single service call.
     */
    private List<EndpointVagent> getEndpointVagents(List<EndpointServer> servers) {
        List<Long> ids = Lambda.extract(servers, Lambda.on(EndpointServer.class).getId());
        return virtualInstallationService.read(ids);
    }

}

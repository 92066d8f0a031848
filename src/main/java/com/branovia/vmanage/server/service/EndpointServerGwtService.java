/*
 * Builds the endpoint-server (VM) page for the GWT client and applies bulk tag updates.
 * getPageResult runs everything in one read-only transaction: it searches servers, gathers their
 * UNKNOWN, QUEUED and SCHEDULED task items, converts both into client data, then adds drift data.
 * It also collects distinct OS and machine types and tag counts, and turns search facets into
 * column facets. Drift data comes from every non-CLOSED compliance exception that has a rule on a
 * server in the page. Each such exception becomes a CVAgent keyed by endpoint id, attached to its
 * CVm and added once to the page's installed-agent list.
 */
package com.branovia.vmanage.server.service;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.branovia.annotations.performance.Measure;
import com.branovia.commons.jpa.TransactionalExecutor;
import com.branovia.core.activities.entities.ItemStatusAndAgentAndCount;
import com.branovia.core.activities.services.AgentTaskItemService;
import com.branovia.core.agents.entities.ToolVersionBo;
import com.branovia.core.agents.services.ToolService;
import com.branovia.core.agents.services.ToolVersionService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.management.compliance.exceptions.entities.ComplianceException;
import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionStatus;
import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionType;
import com.branovia.management.compliance.exceptions.services.ComplianceExceptionService;
import com.branovia.management.compliance.rules.entities.ComplianceRule;
import com.branovia.model.AgentPackage;
import com.branovia.model.EndpointServer;
import com.branovia.model.EndpointVagent;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.model.shared.ColumnFacet;
import com.branovia.model.shared.EndpointVagentStatus;
import com.branovia.model.shared.Facet;
import com.branovia.model.shared.MachineType;
import com.branovia.queryengine.entities.FieldFacet;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.queryengine.services.MongoStyleQueryUtil;
import com.branovia.vmanage.server.client.model.CNativeAgent;
import com.branovia.vmanage.server.client.model.CVAgent;
import com.branovia.vmanage.server.client.model.CVm;
import com.branovia.vmanage.server.client.model.CVmData;
import com.branovia.vmanage.server.client.model.DriftState;
import com.branovia.vmanage.server.client.model.JSONQueryFilter;
import com.branovia.vmanage.server.client.model.PageQuery;
import com.branovia.vmanage.server.client.model.ServerPageResult;
import com.branovia.vmanage.server.client.model.ServerPageResult.OsType;
import com.branovia.vmanage.server.client.model.queryengine.JsonQueryFilterUtil;
import com.branovia.vmanage.server.shared.AgentConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.criteria.JoinType;

import org.apache.commons.lang.ArrayUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class EndpointServerGwtService {

    @Autowired
    private AuthorizationService authorizationService;

    @Autowired
    private EndpointServerService endpointServerService;

    @Autowired
    private EndpointServerGwtConverter converter;

    @Autowired
    private JsonQueryFilterUtil jsonQueryFilterUtil;

    @Autowired
    private MongoStyleQueryUtil mongoStyleQueryUtil;

    @Autowired
    private AgentTaskItemService agentTaskItemService;

    @Autowired
    private ComplianceExceptionService exceptionService;

    @Autowired
    private ToolVersionService toolVersionService;

    @Autowired
    private ToolService toolService;

    /**
     * Wraps the search, the status lookup and every per-exception lookup of a page request in a
     * single read-only transaction.
     */
    @Autowired
    private TransactionalExecutor txExecutor;

    /**
     * Passes the query straight to the endpoint server service and returns only the matching
     * server ids.
     */
    public List<Long> readIds(JsonQuery query) {
        return endpointServerService.readIds(query);
    }

    @Measure(logLevel = Measure.LogLevel.INFO)
    public ServerPageResult<CVm> getPageResult(PageQuery<CVm> pageQuery) {
        // Built before the transaction from the page query's offset, limit, sort and facets. The
        // same object, with the fetch field added below, is also passed to the OS-type and
        // machine-type lookups.
        JsonQuery jsonQueryWithOffsetLimitAndSort = QueryEngineUtil.createJsonQueryWithOffsetLimitSortAndFacets(pageQuery);
        return txExecutor.invokeReadOnly(() -> {
            // A LEFT join keeps servers that have no hardware state in the results instead of
            // dropping them.
            jsonQueryWithOffsetLimitAndSort.addFetchField("hardwareState", JoinType.LEFT);
            SearchResult<EndpointServer> searchResult = endpointServerService.search(jsonQueryWithOffsetLimitAndSort);
            List<EndpointServer> endpointServers = searchResult.getResults();
            // Only task items in the three listed statuses are grouped, first by server id and
            // then by status.
            Map<Long, Map<AgentTaskItemStatus, List<ItemStatusAndAgentAndCount>>> statusesForVmGroupByStatus = agentTaskItemService
                    .getStatusesForVmGroupByStatus(endpointServers,
                            Arrays.asList(AgentTaskItemStatus.UNKNOWN, AgentTaskItemStatus.QUEUED, AgentTaskItemStatus.SCHEDULED));
            CVmData vmsData = converter.toVmsData(endpointServers, statusesForVmGroupByStatus);
            addPolicyData(vmsData);
            Long totalCount = searchResult.getTotalResults();
            List<OsType> osTypes = resolveOsTypes(jsonQueryWithOffsetLimitAndSort);
            List<MachineType> machineTypes = resolveMachineTypes(jsonQueryWithOffsetLimitAndSort);
            // Tag counts come from the field facet named "source,tagName"; only the first facet
            // with that name is used.
            Optional<FieldFacet> tagNameFacet = searchResult.getFieldFacets().stream()
                    .filter(fieldFacet -> fieldFacet.getName().equals("source,tagName")).findFirst();
            // Stays an empty map when the search returned no tag facet.
            Map<String, Long> tagsFacets = Collections.emptyMap();
            if (tagNameFacet.isPresent()) {
                // convert fieldFacet to map with facet value as key and facet count as value
                tagsFacets = (Map) tagNameFacet.get().getValues().entrySet().stream()
                        .collect(Collectors.toMap(e -> e.getKey(), Map.Entry::getValue));
            }
            // Dynamic facets pass through filterAgents before conversion. intValue keeps only the
            // low 32 bits of the long total.
            ServerPageResult<CVm> serverPageResult =
                    createServerPageResult(pageQuery.getRequestQueryId(), vmsData.getVms(), convert(searchResult.getFieldFacets()),
                            convert(filterAgents(searchResult.getDynamicFacets())), totalCount.intValue(),
                            vmsData.getInstalledAgents(), vmsData.getNativeAgents());
            serverPageResult.setOsTypes(osTypes);
            serverPageResult.setMachineTypes(machineTypes);
            serverPageResult.setTagsFacets(tagsFacets);
            return serverPageResult;
        });
    }

    /**
     * Tags are added and removed on the servers matched by the converted filter. The two id arrays
     * are passed through unchanged.
     */
    public void updateVmsTags(JSONQueryFilter filterQuery, Long[] idsTagAdd,
            Long[] idsToRemove) {
        endpointServerService.updateTags(jsonQueryFilterUtil.toFilter(filterQuery),
                false, idsTagAdd, idsToRemove);
    }

    /**
     * Maps each distinct raw OS string to an OsType by case-insensitive substring tests, checked
     * in order: "win", then "sunos" or "solaris", then "aix". Anything else becomes LINUX. For
     * example, "SunOS 5.11" gives SOLARIS and "Ubuntu 22" gives LINUX. The set removes repeats, so
     * two Windows variants yield one WINDOWS entry.
     */
    private List<OsType> resolveOsTypes(JsonQuery query) {
        List<String> osTypes = endpointServerService.readOsTypesDistinct(query);
        Set<OsType> distinctOsTypes = new HashSet<>();
        for (String osType : osTypes) {
            // A null raw OS type is kept as a null entry rather than skipped.
            if (osType == null) {
                distinctOsTypes.add(null);
                continue;
            }
            String osTypeLowerCase = osType.toLowerCase();
            if (osTypeLowerCase.contains("win")) {
                distinctOsTypes.add(OsType.WINDOWS);
                continue;
            }
            if (osTypeLowerCase.contains("sunos") || osTypeLowerCase.contains("solaris")) {
                distinctOsTypes.add(OsType.SOLARIS);
                continue;
            }
            if (osTypeLowerCase.contains("aix")) {
                distinctOsTypes.add(OsType.AIX);
                continue;
            }
            distinctOsTypes.add(OsType.LINUX);
        }
        // List order follows HashSet iteration, so it is not fixed from call to call.
        return new ArrayList<>(distinctOsTypes);
    }

    private List<MachineType> resolveMachineTypes(JsonQuery query) {
        return endpointServerService.readMachineTypesDistinct(query);
    }

    /**
     * Drift entries are resolved once and then used twice: they are merged into the page's
     * installed-agent collection and attached to each CVm.
     */
    private void addPolicyData(CVmData vmsData) {
        Collection<CVAgent> installedAgents = vmsData.getInstalledAgents();
        Multimap<Long, CVAgent> driftState = resolveDrifted(vmsData);
        addDriftedAgentToInstalledAgentsList(installedAgents, driftState);
        addDriftedAgentsListToCvm(vmsData, driftState);
    }

    /**
     * Queries compliance exceptions whose serverId is in the page's ids and whose status is not
     * CLOSED. For a page with ids 5 and 9, this is an in-match on [5, 9] combined with status not
     * equal to CLOSED. Results are keyed by each exception's endpoint id.
     */
    private Multimap<Long, CVAgent> resolveDrifted(CVmData vmsData) {
        Multimap<Long, CVAgent> driftedMap = HashMultimap.create();
        Long[] endpointIds = extractEndpointIds(vmsData);
        // An empty page makes no exception query and returns an empty map.
        if (ArrayUtils.isNotEmpty(endpointIds)) {
            String byServerId = mongoStyleQueryUtil.in("serverId", endpointIds);
            String byStatusNot = mongoStyleQueryUtil.notEquals("status", ComplianceExceptionStatus.CLOSED.name());
            String query = mongoStyleQueryUtil.and(byServerId, byStatusNot);
            JsonQuery jsonQuery = new JsonQuery(new Filter(query));
            SearchResult<ComplianceException> search = exceptionService.search(jsonQuery);
            List<ComplianceException> exceptions = search.getResults();
            for (ComplianceException exception : exceptions) {
                CVAgent cvAgent = createCVAgent(exception);
                if (cvAgent != null) {
                    driftedMap.put(exception.getEndpoint().getId(), cvAgent);
                }

            }
        }
        return driftedMap;
    }

    /**
     * Turns one exception into a drift entry. The label is the display name of the tool version
     * matching the rule's package agent name and version; if there is none, the rule's tool name
     * is used. The status comes from an installed package of that tool, or NONE if none is
     * installed. The drift state is DRIFTED_NONE_DEPLOYED when nothing is deployed and
     * DRIFTED_OTHER_DEPLOYED otherwise. Returns null for exceptions without a rule.
     */
    private CVAgent createCVAgent(ComplianceException exception) {
        CVAgent cAgent = new CVAgent();
        ComplianceRule rule = exception.getRule();
        if (rule == null) {
            // Exceptions without a rule are skipped
            return null;
        }
        String toolName = rule.getToolName();
        AgentPackage agentPackage = rule.getAgentPackage();
        // The list of all versions for the tool is read even when a package is present, because
        // isStoppable falls back to it.
        List<ToolVersionBo> toolVersionBoList = toolVersionService.readByName(toolName);
        ToolVersionBo toolVersionBo = agentPackage != null ?
                toolVersionService.readByNameAndVersion(agentPackage.getAgent().getName(),
                        agentPackage.getAgent().getVersion()) :
                null;
        Long endpointId = exception.getEndpoint().getId();
        // Runs one endpoint search per exception, so the number of lookups grows with the number
        // of open exceptions on the page.
        EndpointVagent installed = findActualDeployedPackage(endpointId, toolName);
        String actuallyDeployed = installed != null ? installed.getAgentPackage().getFullName() : null;
        String displayName = toolVersionBo == null ? null : toolVersionBo.getDisplayName();
        if (displayName == null) {
            displayName = toolName;
        }
        // With a rule package, the DTO is built from the package's agent plus the resolved display
        // name; otherwise only the tool name is used.
        cAgent.setTool(agentPackage != null ? AgentConverter.toDto(agentPackage.getAgent(), displayName) :
                AgentConverter.toDto(toolName));
        // displayName can be null here only when the rule's tool name is also null.
        if (displayName != null) {
            cAgent.setLabel(displayName);
        }
        cAgent.setStatus(installed != null ? installed.getStatus() : EndpointVagentStatus.NONE);
        Long packageId = getPackageId(agentPackage, installed);
        cAgent.setPackageId(packageId);
        cAgent.setPackageName(toolName);
        boolean stoppable = isStoppable(toolVersionBo, toolVersionBoList);
        cAgent.setStoppable(stoppable);
        cAgent.setDrift(actuallyDeployed == null ? DriftState.DRIFTED_NONE_DEPLOYED : DriftState.DRIFTED_OTHER_DEPLOYED);
        String exceptionTypeStr = calcExceptionTypeStr(exception.getType());
        cAgent.setDriftRepresentation(exception.getRuleDisplay(), exceptionTypeStr, actuallyDeployed);
        return cAgent;
    }

    /**
     * The rule's package id takes precedence over the id of the installed package; null when
     * neither exists.
     */
    private Long getPackageId(AgentPackage agentPackage, EndpointVagent installed) {
        if (agentPackage != null) {
            return agentPackage.getId();
        }
        if (installed != null) {
            return installed.getAgentPackage().getId();
        }
        return null;
    }

    /**
     * The exact tool version decides if it was found. Otherwise the entry is stoppable if any
     * version of the tool is stoppable, and false when there are none.
     */
    private boolean isStoppable(ToolVersionBo toolVersionBo, List<ToolVersionBo> toolVersionBoList) {
        if (toolVersionBo != null) {
            return toolVersionBo.isStoppable();
        } else if (toolVersionBoList != null && !toolVersionBoList.isEmpty()) {
            return toolVersionBoList.stream().anyMatch(ToolVersionBo::isStoppable);
        }
        return false;
    }

    /**
     * A null exception type throws NullPointerException here.
     */
    private String calcExceptionTypeStr(ComplianceExceptionType exceptionType) {
        return exceptionType.getDisplayName();
    }

    /**
     * Reads the endpoint by id and scans only the first result's agent installations. If several
     * installations match, the one seen last in set iteration order is returned. Returns null when
     * the search finds nothing or no installation matches.
     */
    private EndpointVagent findActualDeployedPackage(Long endpointId, String toolName) {
        EndpointVagent actuallyDeployed = null;
        SearchResult<EndpointServer> searchResult = endpointServerService.search(endpointId);
        List<EndpointServer> results = searchResult.getResults();
        if (!results.isEmpty()) {
            EndpointServer endpointServer = results.get(0);
            Set<EndpointVagent> agentInstallations = endpointServer.getAgentInstallations();
            for (EndpointVagent agentInstallation : agentInstallations) {
                if (isAgentInstallationDeployedAndValid(agentInstallation, toolName)) {
                    actuallyDeployed = agentInstallation;
                }
            }
        }
        return actuallyDeployed;
    }

    /**
     * Matches by exact agent name equal to the tool name; installations without a package never
     * count as deployed.
     */
    private boolean isAgentInstallationDeployedAndValid(EndpointVagent agentInstallation, String toolName) {
        return agentInstallation.getAgent().getName().equals(toolName)
                && agentInstallation.getAgentPackage() != null;
    }

    /**
     * Ids follow the page's CVm order.
     */
    private Long[] extractEndpointIds(CVmData vmsData) {
        List<Long> ids = new ArrayList<>(vmsData.getVms().size());
        for (CVm cVm : vmsData.getVms()) {
            ids.add(cVm.getId());
        }
        return (Long[]) ids.toArray(new Long[ids.size()]);
    }

    /**
     * Multimap.get returns an empty collection, never null, for a missing key, so every CVm
     * receives a list, which is empty when it has no drift.
     */
    private void addDriftedAgentsListToCvm(CVmData vmsData, Multimap<Long, CVAgent> driftState) {
        for (CVm cvm : vmsData.getVms()) {
            Collection<CVAgent> driftedAgentForCvm = driftState.get(cvm.getId());
            if (driftedAgentForCvm != null) {
                cvm.setDriftedVAgents(new ArrayList(driftedAgentForCvm));
            }
        }
    }

    /**
     * Collects drift entries across all endpoints. Uniqueness follows CVAgent's equals and
     * hashCode. The page's installed-agent collection is changed in place, so the entries show up
     * in the result's installed agents.
     */
    private void addDriftedAgentToInstalledAgentsList(Collection<CVAgent> installedAgents,
            Multimap<Long, CVAgent> driftState) {
        Set<CVAgent> driftAgents = new HashSet<>(); // we need to collect only unique entries
        for (CVAgent agent : driftState.values()) {
            driftAgents.add(agent);
        }
        installedAgents.addAll(driftAgents);
    }

    /**
     * Admins get every facet whose name is longer than one character. For other users the list is
     * rebuilt from the input, also keeping only names whose part before the first comma is a known
     * tool name. For example, "java,8" is kept only if "java" is among the tool names.
     */
    private Collection<FieldFacet> filterAgents(Collection<FieldFacet> fieldFacets) {
        Collection<FieldFacet> filteredResults;
        Collection<FieldFacet> result = fieldFacets;
        // Filter not displayed agents
        filteredResults = result.stream().filter(fieldFacet -> fieldFacet.getName().length() > 1)
                .collect(Collectors.toList());
        if (!authorizationService.isAdmin()) {
            // Filter displayed agents per User
            List<String> toolNames = toolService.readNames();
            filteredResults = fieldFacets.stream()
                    .filter(fieldFacet -> fieldFacet.getName().length() > 1
                            && toolNames.contains(fieldFacet.getName().split(",")[0]))
                    .collect(Collectors.toList());
        }
        return filteredResults;
    }

    /**
     * Each FieldFacet becomes a ColumnFacet keyed by its name, with one Facet per value entry.
     * Counts must be Long values and are narrowed to int; a null key stays null. A facet with no
     * values gives a ColumnFacet whose facets were never set.
     */
    private List<ColumnFacet> convert(Collection<FieldFacet> fieldFacets) {
        List<ColumnFacet> result = new ArrayList<>();
        for (FieldFacet fieldFacet : fieldFacets) {
            ColumnFacet columnFacet = new ColumnFacet();
            columnFacet.setColumnKey(fieldFacet.getName());
            List<Facet> facetList = new ArrayList<>();
            for (Object key : fieldFacet.getValues().keySet()) {
                Long countAsLong = (Long) fieldFacet.getValues().get(key);
                Facet facet = new Facet(key == null ? null : key.toString(), countAsLong.intValue());
                facetList.add(facet);
                columnFacet.setFacets(facetList);
            }
            result.add(columnFacet);
        }
        return result;
    }

    /**
     * Copies the arguments onto a new result; OS types, machine types and tag facets are set by
     * the caller afterwards.
     */
    private ServerPageResult<CVm> createServerPageResult(long requestQueryId, List<CVm> clientModelEntries,
            List<ColumnFacet> columnFacets, List<ColumnFacet> dynamicFacets, int totalCount,
            Collection<CVAgent> installedAndDriftedAgents, Collection<CNativeAgent> nativeAgents) {
        ServerPageResult<CVm> pageResult = new ServerPageResult<>();
        pageResult.setRequestQueryId(requestQueryId);
        pageResult.setColumnFacets(columnFacets);
        pageResult.setDynamicFacets(dynamicFacets);
        pageResult.setEntries(clientModelEntries);
        pageResult.setTotalCount(totalCount);
        pageResult.setInstalledAgents(installedAndDriftedAgents);
        pageResult.setNativeAgents(nativeAgents);
        return pageResult;
    }

}

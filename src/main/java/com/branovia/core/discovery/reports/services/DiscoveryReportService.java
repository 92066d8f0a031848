/*
 * Builds the inventory report as one UTF-8 CSV held in memory. Both entry points check that CSV is
 * requested, collect the backends and pass them to csv. csv loads all installations and
 * registrations of the backends' tools at once into a Knowledge, then writes a header and one row
 * per server found, asking Knowledge for each backend's cell. readByDiscoveryId first lets the
 * discovery service settle the discovery's status, which may record its end, and accepts only a
 * completed discovery.
 */
package com.branovia.core.discovery.reports.services;

import com.branovia.core.backends.entities.Backend;
import com.branovia.core.discovery.backend.entities.BackendDiscovery;
import com.branovia.core.discovery.backend.entities.DiscoveryStatus;
import com.branovia.core.discovery.backend.services.BackendDiscoveryService;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.core.localization.services.Messages;
import com.branovia.model.EndpointServer;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.google.common.net.MediaType;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The inventory report of backends: a row per server (those the user may see), and a column per
 * backend telling what the backend knows of the server: the versions of the backend's tool
 * installed there, their state, and whether each is registered with the backend (the backend's
 * server) and under which group.
 */
@Service
public class DiscoveryReportService {

    /**
     * Every value is quoted, so a comma inside a value stays in its cell.
     */
    private static final String CSV_SEPARATOR = ",";

    /**
     * CRLF, the line ending RFC 4180 gives for CSV.
     */
    private static final String CSV_LINE_END = "\r\n";

    /**
     * Sort passed to the server search, so rows follow the server name in ascending order.
     */
    private static final String SERVERS_BY_NAME = "{\"name\":\"ASCENDING\"}";

    @PersistenceContext
    private EntityManager entityManager;

    @Autowired
    private BackendDiscoveryService backendDiscoveryService;

    @Autowired
    private EndpointServerService endpointServerService;

    /**
     * The report of the backends of a discovery that has completed.
     *
     * @throws IllegalArgumentException the type is not CSV, or there is no such discovery
     * @throws IllegalStateException the discovery has not completed
     */
    @Transactional
    public InputStream readByDiscoveryId(MediaType mediaType, Long discoveryId) {
        // The type is checked first, so a wrong type fails before the status lookup, which can
        // write the discovery's status and end date; that write is why this transaction is not
        // read-only.
        checkType(mediaType);
        DiscoveryStatus status = backendDiscoveryService.readDiscoveryStatus(discoveryId);
        // NONE, IN_PROGRESS and FAILED are all refused, so only a discovery ended without failure
        // gets a report.
        if (status != DiscoveryStatus.COMPLETED) {
            throw new IllegalStateException(Messages.message("inventory_report_not_ready", discoveryId, status));
        }
        // Cannot be null here, because the status lookup already threw for an unknown id.
        BackendDiscovery discovery = entityManager.find(BackendDiscovery.class, discoveryId);
        List<Backend> backends = new ArrayList<>();
        for (Long backendId : discovery.getBackendIds()) {
            // Backends removed since the discovery are skipped, so the report can have fewer
            // backend columns than were discovered.
            Backend backend = backendId == null ? null : entityManager.find(Backend.class, backendId);
            if (backend != null) {
                backends.add(backend);
            }
        }
        return csv(backends);
    }

    /**
     * The report of the backends from the data there is.
     *
     * @throws IllegalArgumentException the type is not CSV, or there is no backend with one of the
     *                                  ids
     */
    @Transactional(readOnly = true)
    public InputStream readByBackendIds(MediaType mediaType, Long[] backendIds) {
        checkType(mediaType);
        List<Backend> backends = new ArrayList<>();
        // Unlike the discovery path, a missing or null id here is an error rather than being
        // skipped.
        for (Long backendId : backendIds) {
            Backend backend = backendId == null ? null : entityManager.find(Backend.class, backendId);
            if (backend == null) {
                throw new IllegalArgumentException(Messages.message("backend_not_found", backendId));
            }
            backends.add(backend);
        }
        return csv(backends);
    }

    private static void checkType(MediaType mediaType) {
        // Compared without parameters, so text/csv is accepted with or without a charset.
        if (mediaType == null || !mediaType.withoutParameters().equals(MediaType.CSV_UTF_8.withoutParameters())) {
            throw new IllegalArgumentException(Messages.message("inventory_report_type_unsupported", mediaType));
        }
    }

    /**
     * The header has four server columns, then one column per backend titled with its name and
     * tool; each row fills the same columns in the same backend order.
     */
    private InputStream csv(List<Backend> backends) {
        Knowledge knowledge = readKnowledge(backends);
        StringBuilder csv = new StringBuilder();
        List<String> header = new ArrayList<>();
        header.add(Messages.message("inventory_report_server"));
        header.add(Messages.message("inventory_report_dns_name"));
        header.add(Messages.message("inventory_report_ips"));
        header.add(Messages.message("inventory_report_os"));
        for (Backend backend : backends) {
            header.add(Messages.message("inventory_report_backend", backend.getName(), tool(backend)));
        }
        line(csv, header);
        List<EndpointServer> servers = endpointServerService.search(new JsonQuery(new Filter("{}"), null, null,
                SERVERS_BY_NAME)).getResults();
        for (EndpointServer server : servers) {
            List<String> row = new ArrayList<>();
            row.add(server.getName());
            row.add(server.getDnsName());
            // IP addresses are joined with spaces so they stay in one cell.
            row.add(server.getIps() == null ? "" : String.join(" ", server.getIps()));
            // The full guest OS name is preferred, then the OS family's enum name, and otherwise
            // the cell is empty.
            row.add(StringUtils.isNotBlank(server.getGuestOSFullName()) ? server.getGuestOSFullName()
                    : server.getOsFamily() == null ? "" : server.getOsFamily().name());
            for (Backend backend : backends) {
                row.add(knowledge.describe(server.getId(), backend));
            }
            line(csv, row);
        }
        // Encoded in UTF-8 to match the CSV type that checkType requires; the whole report is
        // built in memory first.
        return new ByteArrayInputStream(csv.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String tool(Backend backend) {
        return backend.getPlugin().getDescriptor().getTool();
    }

    /**
     * Each value is quoted and its inner quotes are doubled, and null becomes empty: for example,
     * a"b is written as "a""b".
     */
    private static void line(StringBuilder csv, List<String> values) {
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                csv.append(CSV_SEPARATOR);
            }
            String value = values.get(i) == null ? "" : values.get(i);
            csv.append('"').append(value.replace("\"", "\"\"")).append('"');
        }
        csv.append(CSV_LINE_END);
    }

    /**
     * The installations of the backends' tools on the servers and their registrations with the
     * backends' servers.
     */
    private Knowledge readKnowledge(List<Backend> backends) {
        Knowledge knowledge = new Knowledge();
        Set<String> tools = new HashSet<>();
        Set<Long> backendServers = new HashSet<>();
        for (Backend backend : backends) {
            tools.add(tool(backend));
            // Registrations are matched on the id of each backend's server, the same id that
            // describe uses to find a backend's group.
            backendServers.add(backend.getEndpointServer().getId());
        }
        // With no backends there are no tools, so both queries are skipped and every cell would
        // read as not installed.
        if (tools.isEmpty()) {
            return knowledge;
        }
        List<Object[]> installations = entityManager.createQuery("select v.endpointServer.id, v.name, v.version, v.status"
                + " from EndpointVagent v where v.name in :tools", Object[].class)
                .setParameter("tools", tools)
                .getResultList();
        for (Object[] installation : installations) {
            // The state is kept as text; a null state stays null and is later shown as unknown.
            knowledge.installed((Long) installation[0], (String) installation[1], (String) installation[2],
                    installation[3] == null ? null : installation[3].toString());
        }
        List<Object[]> registrations = entityManager.createQuery("select r.endpointServer.id, r.agentName, r.agentVersion,"
                + " r.backend.id, r.backendPolicyGroup from AgentBackendRegistration r"
                + " where r.agentName in :tools and r.backend.id in :backendServers", Object[].class)
                .setParameter("tools", tools)
                .setParameter("backendServers", backendServers)
                .getResultList();
        for (Object[] registration : registrations) {
            // Each registration adds its version, if new, and the group under the backend server's
            // id.
            knowledge.registered((Long) registration[0], (String) registration[1], (String) registration[2],
                    (Long) registration[3], (String) registration[4]);
        }
        return knowledge;
    }

    /**
     * Per server and tool, the versions installed (with their state) and the registrations of
     * each version (by the backend server it is registered with, with the group).
     */
    private static class Knowledge {

        /**
         * Keyed by server id and tool as serverId/tool; a TreeMap, so versions are listed in
         * string order (10.0 before 9.0), each with its state or null.
         */
        private final Map<String, TreeMap<String, String>> states = new HashMap<>();

        /**
         * Keyed by serverId/tool/version, then by backend server id, giving the group, or an empty
         * string when registered without one.
         */
        private final Map<String, Map<Long, String>> groups = new HashMap<>();

        void installed(Long serverId, String tool, String version, String state) {
            // A null version is stored as an empty string; a later installation row overwrites a
            // null state left by a registration.
            states.computeIfAbsent(serverId + "/" + tool, k -> new TreeMap<>()).put(StringUtils.defaultString(version), state);
        }

        void registered(Long serverId, String tool, String version, Long backendServerId, String group) {
            // putIfAbsent lists a version seen only in registrations, with an unknown state,
            // without clearing a state already known.
            states.computeIfAbsent(serverId + "/" + tool, k -> new TreeMap<>()).putIfAbsent(StringUtils.defaultString(version), null);
            groups.computeIfAbsent(serverId + "/" + tool + "/" + StringUtils.defaultString(version), k -> new HashMap<>())
                    .put(backendServerId, StringUtils.defaultString(group));
        }

        /**
         * Example: for server 7, tool x, versions 1.0 with state RUNNING and 2.0 with no state,
         * and group g for 7/x/1.0 under server 3, a backend on server 3 gets "registered in g" for
         * 1.0 and "not registered" with unknown state for 2.0.
         */
        String describe(Long serverId, Backend backend) {
            String tool = tool(backend);
            TreeMap<String, String> versions = states.get(serverId + "/" + tool);
            // No installation or registration of the tool on this server means not installed.
            if (versions == null) {
                return Messages.message("inventory_report_not_installed");
            }
            List<String> described = new ArrayList<>();
            for (Map.Entry<String, String> version : versions.entrySet()) {
                String state = version.getValue() == null ? Messages.message("inventory_report_state_unknown") : version.getValue();
                Map<Long, String> registrations = groups.get(serverId + "/" + tool + "/" + version.getKey());
                // Only registrations with this backend's own server count.
                String group = registrations == null ? null : registrations.get(backend.getEndpointServer().getId());
                // Null means no registration with this backend; an empty string means registered
                // without a group.
                if (group == null) {
                    described.add(Messages.message("inventory_report_not_registered", version.getKey(), state));
                } else if (group.isEmpty()) {
                    described.add(Messages.message("inventory_report_registered", version.getKey(), state));
                } else {
                    described.add(Messages.message("inventory_report_registered_in_group", version.getKey(), state, group));
                }
            }
            // All versions share one cell, separated by semicolons.
            return String.join("; ", described);
        }
    }
}

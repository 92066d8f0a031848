package com.branovia.core.endpoints.services;

import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.filters.entities.Scope;
import com.branovia.core.filters.services.ScopeService;
import com.branovia.model.AppUser;
import com.branovia.model.Credentials;
import com.branovia.model.SavedFilter;
import com.branovia.model.EndpointServer;
import com.branovia.model.Tag;
import com.branovia.model.shared.MachineType;
import com.branovia.queryengine.entities.FieldFacet;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.queryengine.services.MongoStyleQueryUtil;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.persistence.EntityManager;
import javax.persistence.EntityNotFoundException;
import javax.persistence.PersistenceContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads the servers (endpoints) with the query engine and changes their tags, credentials and
 * addresses. The grid and the REST API name the server fields by their own keys ("ip",
 * "hostname", "tagName" ...); these are registered as aliases of the entity's paths.
 */
@Service
public class EndpointServerService {

    /** The facet of the agents installed on the servers, by name, version and status. */
    private static final String AGENT_STATUS_FACET = "agentName,agentVersion,installationStatus";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @PersistenceContext
    private EntityManager entityManager;

    @Autowired
    private MongoStyleQueryUtil mongoStyleQueryUtil;

    @Autowired
    private AuthorizationService authorizationService;

    @Autowired
    private ScopeService scopeService;

    /**
     * This runs once after injection. The controller's column keys and the facet keys resolve to
     * entity paths through these aliases.
     */
    @PostConstruct
    public void registerFieldAliases() {
        Map<String, String> aliases = new HashMap<>();
        aliases.put("ip", "ips");
        aliases.put("hostname", "hostName");
        aliases.put("dnsname", "dnsName");
        aliases.put("coreid", "coreServerId");
        aliases.put("uuid", "instanceUuid");
        aliases.put("osFullName", "guestOSFullName");
        aliases.put("machineType", "type");
        aliases.put("property", "properties");
        aliases.put("discoverySource", "discoverySource.name");
        aliases.put("assignedAccount", "credentials.accountName");
        // "tagName" and "source" together serve the composite key "source,tagName".
        aliases.put("tagName", "tags.name");
        aliases.put("source", "tags.source");
        // These three aliases make up AGENT_STATUS_FACET.
        aliases.put("agentName", "agentInstallations.name");
        aliases.put("agentVersion", "agentInstallations.version");
        aliases.put("packageName", "agentInstallations.packageName");
        aliases.put("installationStatus", "agentInstallations.status");
        aliases.put("cpuCount", "hardwareState.cpuCount");
        aliases.put("cpuUtilizationMedian", "hardwareState.cpuUtilizationMedianPercentage");
        aliases.put("memory", "hardwareState.memTotalKB");
        aliases.put("memoryUtilizationMedian", "hardwareState.memUtilizationMedianKB");
        aliases.put("storage", "hardwareState.diskSpaceKB");
        aliases.put("storageUtilization", "hardwareState.diskUtilizationKB");
        mongoStyleQueryUtil.registerFieldAliases(EndpointServer.class, aliases);
    }

    /**
     * The page of servers matching the query, their number and the facets the query asks for.
     * When it asks for facets, the dynamic facets are added: one per installed agent, named
     * "name,version" and counting the servers per installation status, and one per native agent,
     * named by the agent and counting the servers per status.
     */
    @Transactional(readOnly = true)
    public SearchResult<EndpointServer> search(JsonQuery query) {
        // The query is scoped first, so the page, the facets and the dynamic facets all see the
        // same servers.
        query = scoped(query);
        SearchResult<EndpointServer> result = mongoStyleQueryUtil.search(EndpointServer.class, query);
        // Dynamic facets are computed only when the query asks for facet fields.
        if (!query.getFacetFields().isEmpty()) {
            List<FieldFacet> dynamicFacets = new ArrayList<>(agentFacets(query));
            dynamicFacets.addAll(nativeAgentFacets(query));
            result.setDynamicFacets(dynamicFacets);
        }
        return result;
    }

    /**
     * The server with this id as a search result of one server, or of none.
     */
    @Transactional(readOnly = true)
    public SearchResult<EndpointServer> search(Long id) {
        return search(new JsonQuery(new Filter(mongoStyleQueryUtil.in("id", id))));
    }

    /**
     * The servers whose named fields contain the value (case-insensitively), at most limit of them.
     */
    @Transactional(readOnly = true)
    public SearchResult<EndpointServer> searchByValue(String value, int limit, String[] fields) {
        // This builds {"$or":[{"name":{"$like_nocase":"web"}}, ...]}, with one entry per field. A
        // null value is sent as an empty string.
        ObjectNode filter = MAPPER.createObjectNode();
        ArrayNode or = filter.putArray("$or");
        for (String field : fields) {
            or.addObject().putObject(field).put("$like_nocase", value == null ? "" : value);
        }
        // The query takes offset 0 and at most limit servers, sorted by name ascending.
        JsonQuery query = new JsonQuery(new Filter(filter.toString()), 0, limit, "{\"name\":\"ASCENDING\"}");
        return mongoStyleQueryUtil.search(EndpointServer.class, scoped(query));
    }

    @Transactional(readOnly = true)
    public List<Long> readIds(JsonQuery query) {
        // Only the filter is kept; sort, paging and facets are dropped, so all matching ids come
        // back.
        return mongoStyleQueryUtil.distinct(EndpointServer.class, scoped(new JsonQuery(query.getFilter())), "id", Long.class);
    }

    /**
     * The distinct full OS names of the matching servers (null for a server without one).
     */
    @Transactional(readOnly = true)
    public List<String> readOsTypesDistinct(JsonQuery query) {
        return mongoStyleQueryUtil.distinct(EndpointServer.class, scoped(new JsonQuery(query.getFilter())), "guestOSFullName",
                String.class);
    }

    @Transactional(readOnly = true)
    public List<MachineType> readMachineTypesDistinct(JsonQuery query) {
        return mongoStyleQueryUtil.distinct(EndpointServer.class, scoped(new JsonQuery(query.getFilter())), "type",
                MachineType.class);
    }

    /**
     * The server with this id, or null.
     */
    @Transactional(readOnly = true)
    public EndpointServer readNotSecured(long id) {
        // No scope is applied here; the result is null when there is no such server.
        return entityManager.find(EndpointServer.class, id);
    }

    /**
     * The server with this id; fails with EntityNotFoundException when there is none.
     */
    @Transactional(readOnly = true)
    public EndpointServer readByIdNotSecuredAndVerifyExistence(Long id) {
        // A null id is checked first because EntityManager.find rejects a null key with
        // IllegalArgumentException.
        EndpointServer server = id == null ? null : entityManager.find(EndpointServer.class, id);
        if (server == null) {
            throw new EntityNotFoundException("No server with id " + id);
        }
        return server;
    }

    /**
     * The server with this core server id, or null.
     */
    @Transactional(readOnly = true)
    public EndpointServer readByCoreServerIdNotSecured(String coreServerId) {
        // When several servers share the core server id, the first one returned is taken; the
        // query sets no order.
        List<EndpointServer> servers = entityManager
                .createQuery("select e from EndpointServer e where e.coreServerId = :coreServerId", EndpointServer.class)
                .setParameter("coreServerId", coreServerId)
                .getResultList();
        return servers.isEmpty() ? null : servers.get(0);
    }

    /**
     * Replaces the addresses of the server with this core server id; nothing happens when there is
     * no such server.
     */
    @Transactional
    public void updateIpsByCoreServerIdNotSecured(String coreServerId, List<String> ips) {
        // The server is managed in this transaction, so the changed list is written at commit
        // without an explicit save.
        EndpointServer server = readByCoreServerIdNotSecured(coreServerId);
        if (server != null) {
            server.getIps().clear();
            server.getIps().addAll(ips);
        }
    }

    /**
     * Adds and removes tags on every server matching the filter; with replace, every other tag is
     * removed too. Unknown tag ids fail with IllegalArgumentException. Returns the servers.
     */
    @Transactional
    @PreAuthorize("hasAuthority('ASSIGN_TAGS')")
    public List<EndpointServer> updateTags(Filter filter, boolean replace, Long[] idsToAdd, Long[] idsToRemove) {
        // Tags are read before any server changes, so an unknown id fails with nothing modified.
        List<Tag> toAdd = readTags(idsToAdd);
        List<Tag> toRemove = readTags(idsToRemove);
        List<EndpointServer> servers = mongoStyleQueryUtil.find(EndpointServer.class, scoped(new JsonQuery(filter)));
        for (EndpointServer server : servers) {
            // The order is replace, then remove, then add, so a tag in both arrays ends up on the
            // server.
            if (replace) {
                server.getTags().clear();
            }
            server.getTags().removeAll(toRemove);
            server.getTags().addAll(toAdd);
        }
        return servers;
    }

    /**
     * The query restricted to the logged-in user's scope: a copy whose filter has one more
     * sub-query, matching the servers of any of the user's scoped smart groups.
     */
    private JsonQuery scoped(JsonQuery query) {
        AppUser user = authorizationService.readLoggedInUser();
        // No logged-in user, a user without an id, and an admin all get the query unchanged.
        if (user == null || user.getId() == null || authorizationService.isAdmin(user)) {
            return query;
        }
        Collection<Scope> scopes = scopeService.readByUserId(user.getId());
        // A user with no scopes also gets the query unchanged.
        if (scopes.isEmpty()) {
            return query;
        }
        ArrayNode or = MAPPER.createArrayNode();
        for (Scope scope : scopes) {
            // The scope id is looked up as a saved filter id.
            SavedFilter savedFilter = entityManager.find(SavedFilter.class, scope.getId());
            String filter = savedFilter == null ? null : savedFilter.getFilter();
            // A scope whose smart group is missing, blank or "{}" (spaces ignored, so "{ }" too)
            // leaves the user unrestricted. The loop stops at the first such scope.
            if (filter == null || filter.isBlank() || "{}".equals(filter.replace(" ", ""))) {
                return query;
            }
            try {
                or.add(MAPPER.readTree(filter));
            } catch (JsonProcessingException e) {
                // One unparsable smart group fails the whole call.
                throw new IllegalStateException("The filter of smart group " + savedFilter.getName() + " is not JSON", e);
            }
        }
        // The original query is left as it was. The copy keeps its main query and sub-queries and
        // gets one more, {"$or":[filter1, filter2]}, so a server matches if any of the user's
        // smart groups holds it.
        Filter filter = query.getFilter();
        Filter restricted = new Filter(filter == null ? null : filter.getQuery(),
                filter == null ? new String[0] : filter.getSubQueries().toArray(new String[0]));
        restricted.addSubQueries(MAPPER.createObjectNode().set("$or", or).toString());
        // Offset, limit, sort, facet and fetch fields carry over, so the copy differs from the
        // original only by the scope.
        JsonQuery copy = new JsonQuery(restricted, query.getOffset(), query.getLimit(), query.getSort());
        copy.setFacetFields(query.getFacetFields());
        query.getFetchFields().forEach(copy::addFetchField);
        return copy;
    }

    private List<Tag> readTags(Long[] ids) {
        if (ids == null || ids.length == 0) {
            return Collections.emptyList();
        }
        List<Tag> tags = new ArrayList<>(ids.length);
        for (Long id : ids) {
            // A null element also fails, from find itself.
            Tag tag = entityManager.find(Tag.class, id);
            if (tag == null) {
                throw new IllegalArgumentException("No tag with id " + id);
            }
            tags.add(tag);
        }
        return tags;
    }

    /**
     * Gives every server matching the filter these credentials; returns the servers changed.
     */
    @Transactional
    public List<EndpointServer> updateCredentialsOnAll(Filter filter, Long credentialsId) {
        // An unknown or null credentials id fails before any server is read.
        Credentials credentials = readCredentials(credentialsId);
        List<EndpointServer> servers = mongoStyleQueryUtil.find(EndpointServer.class, scoped(new JsonQuery(filter)));
        for (EndpointServer server : servers) {
            server.setCredentials(credentials);
        }
        return servers;
    }

    /**
     * Gives these credentials to the servers matching the filter that have none; returns those
     * servers.
     */
    @Transactional
    public List<EndpointServer> updateCredentialsOnAbsence(Filter filter, Long credentialsId) {
        Credentials credentials = readCredentials(credentialsId);
        List<EndpointServer> updated = new ArrayList<>();
        for (EndpointServer server : mongoStyleQueryUtil.find(EndpointServer.class, scoped(new JsonQuery(filter)))) {
            // Servers that already have credentials keep them and are left out of the result.
            if (server.getCredentials() == null) {
                server.setCredentials(credentials);
                updated.add(server);
            }
        }
        return updated;
    }

    /**
     * Takes the credentials off the servers matching the filter; returns the servers that had
     * credentials.
     */
    @Transactional
    public List<EndpointServer> clearCredentials(Filter filter) {
        List<EndpointServer> updated = new ArrayList<>();
        for (EndpointServer server : mongoStyleQueryUtil.find(EndpointServer.class, scoped(new JsonQuery(filter)))) {
            if (server.getCredentials() != null) {
                server.setCredentials(null);
                updated.add(server);
            }
        }
        return updated;
    }

    private Credentials readCredentials(Long credentialsId) {
        Credentials credentials = credentialsId == null ? null : entityManager.find(Credentials.class, credentialsId);
        if (credentials == null) {
            throw new IllegalArgumentException("No credentials with id " + credentialsId);
        }
        return credentials;
    }

    private List<FieldFacet> agentFacets(JsonQuery query) {
        Map<String, Map<Object, Long>> perAgent = new LinkedHashMap<>();
        for (FieldFacet facet : mongoStyleQueryUtil.facets(EndpointServer.class, query,
                Collections.singletonList(AGENT_STATUS_FACET))) {
            for (Map.Entry<Object, Long> value : facet.getValues().entrySet()) {
                // Each key of the composite facet is "name,version,status", and -1 keeps empty
                // trailing parts. A null key reads "null" and has one part, so it is skipped, as
                // is an entry whose name is "null". For example, "Agent,1.2,INSTALLED" counts into
                // facet "Agent,1.2" under INSTALLED.
                List<String> parts = Arrays.asList(String.valueOf(value.getKey()).split(",", -1));
                if (parts.size() < 3 || "null".equals(parts.get(0))) {
                    continue;
                }
                String agent = parts.get(0) + "," + parts.get(1);
                // The text "null" becomes a null status key.
                String status = "null".equals(parts.get(2)) ? null : parts.get(2);
                perAgent.computeIfAbsent(agent, k -> new LinkedHashMap<>()).merge(status, value.getValue(), Long::sum);
            }
        }
        List<FieldFacet> facets = new ArrayList<>();
        perAgent.forEach((agent, values) -> facets.add(new FieldFacet(agent, values)));
        return facets;
    }

    private List<FieldFacet> nativeAgentFacets(JsonQuery query) {
        // readIds keeps only the filter, so these counts cover every matching server, not just the
        // page. When nothing matches, no query runs, so no empty list is bound to the IN clause.
        List<Long> ids = readIds(query);
        if (ids.isEmpty()) {
            return Collections.emptyList();
        }
        // This counts distinct servers per agent name and status. It is ordered by name, so the
        // LinkedHashMap yields the facets in name order.
        List<Object[]> rows = entityManager.createQuery(
                "select n.name, n.status, count(distinct n.endpointServer.id) from EndpointNativeAgent n"
                        + " where n.endpointServer.id in :ids group by n.name, n.status order by n.name", Object[].class)
                .setParameter("ids", ids)
                .getResultList();
        Map<String, Map<Object, Long>> perAgent = new LinkedHashMap<>();
        for (Object[] row : rows) {
            // Enum statuses become their names, matching the string keys of the installed-agent
            // facets.
            Object status = row[1] instanceof Enum ? ((Enum<?>) row[1]).name() : row[1];
            perAgent.computeIfAbsent((String) row[0], k -> new LinkedHashMap<>()).merge(status, (Long) row[2], Long::sum);
        }
        List<FieldFacet> facets = new ArrayList<>();
        perAgent.forEach((agent, values) -> facets.add(new FieldFacet(agent, values)));
        return facets;
    }
}

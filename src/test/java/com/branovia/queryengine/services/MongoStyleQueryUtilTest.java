/*
 * Checks MongoStyleQueryUtil's JSON filters, filter builders, paging, sorting, facets, distinct
 * values and fetch joins against three servers the test persists itself. Before each test,
 * createServers persists tags, servers and agents, flushes and clears the persistence context, and
 * registers field aliases. Every query is narrowed by an id $in sub-filter over the recorded ids,
 * so other rows in the shared database never reach the results. Spring's test transaction rolls
 * each test back, so the next test starts from its own fresh rows.
 */
package com.branovia.queryengine.services;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.entry;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.criteria.JoinType;

import org.hibernate.Hibernate;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.transaction.annotation.Transactional;

import com.branovia.model.EndpointServer;
import com.branovia.model.EndpointVagent;
import com.branovia.model.HardwareState;
import com.branovia.model.Tag;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.EndpointVagentStatus;
import com.branovia.model.shared.TagSource;
import com.branovia.queryengine.entities.FieldFacet;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.vmanage.server.client.model.JSONQueryFilter;
import com.branovia.vmanage.server.client.model.PageQuery;
import com.branovia.vmanage.server.service.QueryEngineUtil;

/**
 * The query engine on the filter shapes the server code and the GWT client send, over three
 * servers: web-01 (OK, on, tag qe-env, 4 CPUs, web-pkg running), Web-02 (UNKNOWN, off, tags
 * qe-env and qe-db, no hardware state, web-pkg stopped and db-pkg running) and db_01 (no status,
 * on, no tags, 8 CPUs, no agents).
 */
@SpringBootTest
@ActiveProfiles("test")
@Transactional
class MongoStyleQueryUtilTest {

    @Autowired
    private MongoStyleQueryUtil util;

    @PersistenceContext
    private EntityManager em;

    /**
     * Generated ids of the three servers, in creation order; idsFilter turns them into the
     * sub-filter that confines every query to this test's rows.
     */
    private final List<Long> ids = new ArrayList<>();

    @BeforeEach
    void createServers() {
        Tag env = tag("qe-env");
        Tag db = tag("qe-db");
        EndpointServer web1 = server("web-01", EndpointServerStatus.OK, EndpointServerPowerState.ON, "10.0.0.1", 1000, 4L, env);
        // A null cpuCount means no HardwareState is created, so this server takes the
        // missing-association path in the nested-field queries.
        EndpointServer web2 = server("Web-02", EndpointServerStatus.UNKNOWN, EndpointServerPowerState.OFF, "10.0.1.2", 2000, null, env, db);
        server("db_01", null, EndpointServerPowerState.ON, "192.168.0.3", 3000, 8L);
        agent(web1, "web-pkg", EndpointVagentStatus.RUNNING);
        agent(web2, "web-pkg", EndpointVagentStatus.STOPPED);
        agent(web2, "db-pkg", EndpointVagentStatus.RUNNING);
        // Flush sends the inserts to the database so the queries can find them. Clear detaches the
        // entities, so results are loaded anew and the fetch test can tell whether the query
        // itself initialized hardwareState.
        em.flush();
        em.clear();
        // These aliases let the filters below write tagName, source and ip in place of tags.name,
        // tags.source and ips.
        util.registerFieldAliases(EndpointServer.class, Map.of("tagName", "tags.name", "source", "tags.source", "ip", "ips"));
    }

    @Test
    void eachOperatorOnFieldsPathsAndCollections() {
        assertThat(names("{\"status\":\"OK\"}")).containsExactly("web-01");
        assertThat(names("{\"status\":null}")).containsExactly("db_01");
        assertThat(names("{\"status\":{\"$eq\":null}}")).containsExactly("db_01");
        // A null inside $in adds the servers whose status is null, so db_01 joins Web-02.
        assertThat(names("{\"status\":{\"$in\":[\"UNKNOWN\",null]}}")).containsExactlyInAnyOrder("Web-02", "db_01");
        assertThat(names("{\"status\":{\"$nin\":[\"OK\"]}}")).containsExactlyInAnyOrder("Web-02", "db_01");
        assertThat(names("{\"status\":{\"$nin\":[\"OK\",null]}}")).containsExactly("Web-02");
        assertThat(names("{\"powerState\":{\"$ne\":\"ON\"}}")).containsExactly("Web-02");
        assertThat(names("{\"name\":{\"$like_nocase\":\"WEB\"}}")).containsExactlyInAnyOrder("web-01", "Web-02");
        // The underscore is taken literally: as a single-character wildcard, "b_0" would also
        // match the "b-0" inside "web-01".
        assertThat(names("{\"name\":{\"$like_nocase\":\"b_0\"}}")).containsExactly("db_01");
        // Launch times are 1000, 2000 and 3000, so 1500..3000 keeps Web-02 and db_01; the 3000
        // shows that $lte is inclusive.
        assertThat(names("{\"awsLaunchTime\":{\"$gte\":1500,\"$lte\":3000}}")).containsExactlyInAnyOrder("Web-02", "db_01");
        // An empty operator object adds no condition, so all three servers come back.
        assertThat(names("{\"awsLaunchTime\":{}}")).hasSize(3);
        // nested fields, also through a missing association
        assertThat(names("{\"hardwareState.cpuCount\":{\"$gt\":5}}")).containsExactly("db_01");
        assertThat(names("{\"hardwareState\":{\"cpuCount\":4}}")).containsExactly("web-01");
        // Web-02 has no HardwareState at all, yet it matches a null cpuCount, so the path must not
        // drop servers whose association is missing.
        assertThat(names("{\"hardwareState.cpuCount\":null}")).containsExactly("Web-02");
        assertThat(names("{\"$or\":[{\"name\":\"web-01\"},{\"$and\":[{\"powerState\":\"ON\"},{\"status\":null}]}]}"))
                .containsExactlyInAnyOrder("web-01", "db_01");
        // the client's tag filters and ninOrNull, on a collection and a formula field
        assertThat(names("{\"$or\":[{\"source\":\"BRANOVIA\",\"tagName\":\"qe-db\"},{\"tagName\":null}]}"))
                .containsExactlyInAnyOrder("Web-02", "db_01");
        // $nin on a collection drops a server when any of its tags is listed: Web-02 has qe-db,
        // web-01 has only qe-env, and db_01 has no tags.
        assertThat(names("{\"tagName\":{\"$nin\":[\"qe-db\"]}}")).containsExactlyInAnyOrder("web-01", "db_01");
        // Combined with the null branch, every server matches one of the two alternatives.
        assertThat(names("{\"$or\":[{\"lastTaskItemStatus\":{\"$nin\":[\"QUEUED\",\"UNKNOWN\"]}},{\"lastTaskItemStatus\":null}]}"))
                .hasSize(3);
        // an element must match all conditions of its object; $nin with an object: no element matches
        assertThat(names("{\"agentInstallations\":{\"packageName\":\"web-pkg\",\"status\":\"RUNNING\"}}")).containsExactly("web-01");
        // db_01 has no agents and Web-02 has a web-pkg element, so db_01 alone has no element that
        // matches.
        assertThat(names("{\"agentInstallations\":{\"$nin\":{\"packageName\":\"web-pkg\"}}}")).containsExactly("db_01");
        // The ip alias reaches the ips collection, and the substring matches the first two
        // servers' addresses.
        assertThat(names("{\"ip\":{\"$like_nocase\":\"10.0.\"}}")).containsExactlyInAnyOrder("web-01", "Web-02");
        // the builders the services use
        assertThat(names(util.and(util.in("powerState", EndpointServerPowerState.ON), util.notEquals("status", "OK"))))
                .containsExactly("db_01");
        // JsonQuery.none() matches nothing, even with no id filter.
        assertThat(util.find(EndpointServer.class, JsonQuery.none())).isEmpty();
    }

    @Test
    void pageSortAndFacetsOfAGridPageQuery() {
        PageQuery<Object> pageQuery = new PageQuery<>();
        pageQuery.setJsonQueryFilter(new JSONQueryFilter().setJsonFilter("{}"));
        pageQuery.getJsonQueryFilter().setJsonSubFilters(List.of(idsFilter()));
        // Descending launch time orders db_01 (3000), Web-02 (2000) and web-01 (1000).
        pageQuery.setJsonSort("{\"awsLaunchTime\":\"DESCENDING\"}");
        pageQuery.setOffset(0);
        pageQuery.setLimit(2);
        // A key with a comma asks for a facet over the pair of fields source and tagName.
        pageQuery.setColumnKeysForFacets(List.of("status", "source,tagName"));
        JsonQuery query = QueryEngineUtil.createJsonQueryWithOffsetLimitSortAndFacets(pageQuery);

        SearchResult<EndpointServer> page = util.search(EndpointServer.class, query);

        assertThat(page.getResults()).extracting(EndpointServer::getName).containsExactly("db_01", "Web-02");
        // The total counts all matches, not just the two rows on the page.
        assertThat(page.getTotalResults()).isEqualTo(3);
        Map<String, Map<Object, Long>> facets = page.getFieldFacets().stream()
                .collect(Collectors.toMap(FieldFacet::getName, FieldFacet::getValues));
        assertThat(facets.get("status")).containsOnly(entry("OK", 1L), entry("UNKNOWN", 1L), entry(null, 1L));
        // Facets are counted over all matches, including web-01, which is not on the page. Web-01
        // and Web-02 both carry qe-env (2), and db_01's missing tag gives "null,null".
        assertThat(facets.get("source,tagName"))
                .containsOnly(entry("BRANOVIA,qe-env", 2L), entry("BRANOVIA,qe-db", 1L), entry("null,null", 1L));

        // The same query with offset 2 returns the one server left after the first page.
        query.setOffset(2);
        assertThat(util.find(EndpointServer.class, query)).extracting(EndpointServer::getName).containsExactly("web-01");
        // distinct includes null, from db_01, which has no tags.
        assertThat(util.distinct(EndpointServer.class, query, "tagName", String.class))
                .containsExactlyInAnyOrder("qe-env", "qe-db", null);
    }

    @Test
    void fetchesTheHardwareStateWithTheServers() {
        JsonQuery query = new JsonQuery(new Filter(idsFilter()));
        // A left fetch join keeps Web-02, which has no HardwareState, in the results.
        query.addFetchField("hardwareState", JoinType.LEFT);

        List<EndpointServer> servers = util.find(EndpointServer.class, query);

        assertThat(servers).hasSize(3);
        // The two servers that have hardware state must hold it already initialized, since the
        // earlier clear left nothing in the persistence context to serve it.
        assertThat(servers).filteredOn(s -> s.getHardwareState() != null)
                .allMatch(s -> Hibernate.isInitialized(s.getHardwareState())).hasSize(2);
    }

    private List<String> names(String json) {
        // Each filter is combined with the id sub-filter, and the names keep the order the query
        // returns.
        JsonQuery query = new JsonQuery(new Filter(json, new String[] { idsFilter() }));
        return util.find(EndpointServer.class, query).stream().map(EndpointServer::getName).collect(Collectors.toList());
    }

    private String idsFilter() {
        return util.in("id", ids.toArray());
    }

    private Tag tag(String name) {
        Tag tag = new Tag();
        tag.setName(name);
        tag.setSource(TagSource.BRANOVIA);
        em.persist(tag);
        return tag;
    }

    private EndpointServer server(String name, EndpointServerStatus status, EndpointServerPowerState powerState, String ip,
            long launchTime, Long cpuCount, Tag... tags) {
        EndpointServer server = new EndpointServer();
        server.setName(name);
        server.setStatus(status);
        server.setPowerState(powerState);
        // The ips list is built as a mutable ArrayList rather than the immutable List.of result.
        server.setIps(new ArrayList<>(List.of(ip)));
        server.setAwsLaunchTime(new Date(launchTime));
        if (cpuCount != null) {
            HardwareState hardwareState = new HardwareState();
            hardwareState.setCpuCount(cpuCount);
            server.setHardwareState(hardwareState);
        }
        server.setTags(new HashSet<>(List.of(tags)));
        em.persist(server);
        // The id is read right after persist and recorded for idsFilter.
        ids.add(server.getId());
        return server;
    }

    private void agent(EndpointServer server, String packageName, EndpointVagentStatus status) {
        EndpointVagent agent = new EndpointVagent();
        // The agent is linked from its own side through setEndpointServer; the server is given no
        // agent list here.
        agent.setEndpointServer(server);
        agent.setAgentPackageFullName(packageName);
        agent.setStatus(status);
        em.persist(agent);
    }
}

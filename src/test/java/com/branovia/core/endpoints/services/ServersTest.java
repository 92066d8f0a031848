/*
 * Integration tests of the servers grid and its neighbours, run against the Spring context of the
 * "test" profile. Before each test an admin with REST API access is saved and signed in on the
 * thread, and two standalone servers, web and db, are added with names carrying a random run id
 * and addresses under a random 10.x.y. prefix. Each test then drives gwtService, the REST client
 * or MockMvc, and narrows every check to this run's names, so rows left by other runs in the
 * shared database do not count. The private helpers build forms, entities, tags and page queries.
 * They also flatten grid results into names and facet tuples for the assertions.
 */
package com.branovia.core.endpoints.services;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.entry;
import static org.assertj.core.api.Assertions.tuple;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.HttpMethod.PUT;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.security.test.web.servlet.setup.SecurityMockMvcConfigurers.springSecurity;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.core.filters.services.ScopeService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.security.utils.SignInProviderNew;
import com.branovia.core.tags.services.TagService;
import com.branovia.core.users.repositories.AppUserRepository;
import com.branovia.management.agents.discovery.entities.EndpointNativeAgent;
import com.branovia.management.agents.discovery.entities.ObservedProperty;
import com.branovia.management.agents.discovery.repositories.EndpointNativeAgentRepository;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.model.AppUser;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.ColumnFacet;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.EndpointVagentStatus;
import com.branovia.model.shared.MachineType;
import com.branovia.model.shared.OsInfo;
import com.branovia.model.shared.TagColor;
import com.branovia.os.OsFamily;
import com.branovia.os.OsName;
import com.branovia.os.OsPropertiesNormalizer;
import com.branovia.signin.RestApi;
import com.branovia.vmanage.server.client.model.CNativeAgent;
import com.branovia.vmanage.server.client.model.CSmartGroup;
import com.branovia.vmanage.server.client.model.CStandaloneServer;
import com.branovia.vmanage.server.client.model.CTag;
import com.branovia.vmanage.server.client.model.CVm;
import com.branovia.vmanage.server.client.model.CantDeleteException;
import com.branovia.vmanage.server.client.model.JSONQueryFilter;
import com.branovia.vmanage.server.client.model.NameBusyException;
import com.branovia.vmanage.server.client.model.PageQuery;
import com.branovia.vmanage.server.client.model.ServerPageResult;
import com.branovia.vmanage.server.client.model.ServersideWrapperException;
import com.branovia.vmanage.server.client.service.GwtService;
import com.branovia.vmanage.server.gwtrpc.CConvertor;
import com.branovia.vmanage.server.service.VmService;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.MappingMatch;
import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletMapping;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.RequestPostProcessor;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * The servers grid on two standalone servers of this run, through the first commit's gwtService
 * as the client calls it: adding servers (and refusing bad ones), finding them by filter and
 * facet, a scoped user's view, tagging them; importing tags, exporting the grid as CSV and HTML,
 * the administrators' message; and the REST API's search and custom properties.
 */
@SpringBootTest
@ActiveProfiles("test")
class ServersTest {

    /**
     * The same constant goes to allowApi when the admin is saved and to the RestApi client, so the
     * client's calls authenticate as that admin.
     */
    private static final String API_KEY = "k3y-of-the-servers-admin";

    /**
     * Most actions go through this service as the client would call them: grid pages, tags, smart
     * groups, adding servers and the admin message.
     */
    @Autowired
    private GwtService gwtService;

    /**
     * Adds servers directly as entities, skipping the form, and reads stored servers back by id.
     */
    @Autowired
    private VmService vmService;

    /**
     * Used only to register the grid's field aliases again before each test.
     */
    @Autowired
    private EndpointServerService endpointServerService;

    /**
     * Derives OS family, architecture and name from a full OS string, both for entities and for
     * the form's OsInfo.
     */
    @Autowired
    @Qualifier("pgComputerOsPropertiesNormalizer")
    private OsPropertiesNormalizer normalizer;

    /**
     * Saves a native agent straight to the database so that the grid can find it on web.
     */
    @Autowired
    private EndpointNativeAgentRepository nativeAgentRepository;

    /**
     * Attaches a smart group to a user by name as that user's scope, and detaches it again.
     */
    @Autowired
    private ScopeService scopeService;

    /**
     * The read-write data source, used for raw JDBC on the adminmessage table.
     */
    @Autowired
    @Qualifier("rwDataSource")
    private DataSource dataSource;

    /**
     * Sets the thread's signed-in user, and gwtService calls run as that user.
     */
    @Autowired
    private SignInProviderNew signInProvider;

    @Autowired
    private AppUserRepository users;

    @Autowired
    private SecureStringService secureStringService;

    /**
     * Builds both MockMvc and the RestApi client from the running web application.
     */
    @Autowired
    private WebApplicationContext context;

    /**
     * Rebuilt in each setup with springSecurity(), so that user() and csrf() on a request take
     * effect.
     */
    private MockMvc mockMvc;

    private RestApi api;

    /**
     * JUnit creates a new instance for each test method, so each test gets its own eight-character
     * id, for example "3f2a9c1b". Every server, tag, group and user a test makes carries it in its
     * name.
     */
    private final String run = UUID.randomUUID().toString().substring(0, 8);

    /** The first three parts of this run's addresses, so runs do not share servers. */
    private final String net = "10." + new Random().nextInt(256) + "." + new Random().nextInt(256) + ".";

    /**
     * Matches names containing the run id; the tests expect it to find both "db-" and "web-"
     * names, so it matches anywhere in the name.
     */
    private final String ofThisRun = "{\"name\":{\"$like_nocase\":\"" + run + "\"}}";

    private AppUser admin;

    /**
     * Replaced in every setup; the tests compare its id with grid entries and use it as the path
     * of the REST calls.
     */
    private EndpointServer web;

    private EndpointServer db;

    @BeforeEach
    void signInAndAddTwoServers() throws Exception {
        // other tests may have replaced the grid's field aliases in the shared query engine
        endpointServerService.registerFieldAliases();
        // Built before any request post-processor is used; the security filter chain must be
        // applied here for the mocked user and CSRF token to pass.
        mockMvc = MockMvcBuilders.webAppContextSetup(context).apply(springSecurity()).build();
        admin = new AppUser();
        admin.setUsername("servers-" + run);
        admin.setAdmin(true);
        admin.setEnabled(true);
        // The saved entity is kept because it carries the generated id and the API access that
        // allowApi added.
        admin = users.save(RestApi.allowApi(admin, secureStringService, API_KEY));
        api = new RestApi(context, admin.getUsername(), API_KEY);
        // Signs the admin in before the servers are added and before any gwtService call in the
        // tests.
        signInProvider.signIn(admin);
        // web gets address ending in .1 and Ubuntu, db gets .2 and Windows Server 2019; the facet,
        // CSV and REST checks below depend on these pairs.
        web = vmService.addOrUpdateStandaloneServer(standalone("web-" + run, net + "1", "Ubuntu 22.04.3 LTS"));
        db = vmService.addOrUpdateStandaloneServer(standalone("db-" + run, net + "2", "Microsoft Windows Server 2019 Standard"));
    }

    @AfterEach
    void signOut() {
        // Clears the sign-in so the user of one test, admin or scoped operator, is not left on the
        // thread for the next.
        SecurityContextHolder.clearContext();
    }

    @Test
    void serversAreAddedAndFoundByFilterAndFacet() throws Exception {
        // The form's server gets address .3 and the Windows OS, so the run now has three servers.
        gwtService.addStandaloneServer(form("app-" + run, net + "3", "Microsoft Windows Server 2019 Standard"));
        // The stored entity is found by an exact-name filter on the grid and then loaded by its
        // id.
        EndpointServer stored = vmService.getVm(page("{\"name\":\"app-" + run + "\"}").getEntries().get(0).getId());
        assertThat(stored.getType()).isEqualTo(MachineType.STANDALONE);
        assertThat(stored.getOsFamily()).isEqualTo(OsFamily.WINDOWS);
        assertThat(stored.getOsName()).isEqualTo(OsName.WINDOWS_SERVER_2019);
        // A core server id is expected to be assigned on save; the form itself does not set one.
        assertThat(stored.getCoreServerId()).isNotBlank();

        // the same address again updates that server instead of adding one
        gwtService.addStandaloneServer(form("web-" + run, net + "1", "Ubuntu 24.04 LTS"));
        // The OS full name "Ubuntu 24.04 LTS" is normalized again, so the stored OS name changes
        // too.
        assertThat(vmService.getVm(web.getId()).getOsName()).isEqualTo(OsName.LINUX_UBUNTU_24_X);

        PageQuery<CVm> query = query(ofThisRun, "osFullName", "machineType");
        // With a limit of 1 and the name sorted ascending, only "app-" comes back, but the total
        // and the facets still count all three matching servers.
        query.setLimit(1);
        ServerPageResult<CVm> page = gwtService.getVmsData(query);
        assertThat(page.getTotalCount()).isEqualTo(3);
        assertThat(names(page)).containsExactly("app-" + run);
        // web now reports Ubuntu 24.04 (1); app and db report Windows Server 2019 (2).
        assertThat(facet(page, "osFullName")).containsOnly(tuple("Ubuntu 24.04 LTS", 1),
                tuple("Microsoft Windows Server 2019 Standard", 2));
        assertThat(facet(page, "machineType")).containsOnly(tuple("STANDALONE", 3));

        // a native agent found on web shows in the grid's native agents and dynamic facets
        EndpointNativeAgent nativeAgent = new EndpointNativeAgent();
        nativeAgent.setEndpointServer(web);
        nativeAgent.setName("native-" + run);
        nativeAgent.setVersion("2.1");
        nativeAgent.setStatus(EndpointVagentStatus.RUNNING);
        nativeAgent.getObservedProperties().add(new ObservedProperty("port", "8443"));
        // The agent is linked to web and carries one observed property, port 8443, which the grid
        // entry should expose.
        nativeAgentRepository.save(nativeAgent);
        page = gwtService.getVmsData(query("{\"name\":\"web-" + run + "\"}", "machineType"));
        CNativeAgent found = page.getEntries().get(0).getNativeAgents().get(0);
        assertThat(found.getName()).isEqualTo("native-" + run);
        assertThat(found.getVersion()).isEqualTo("2.1");
        assertThat(found.getProperties().get(0).getValue()).isEqualTo("8443");
        // Each native agent name found becomes a dynamic facet column; only web's one agent
        // matches here.
        assertThat(page.getDynamicFacets()).extracting(ColumnFacet::getColumnKey).containsExactly("native-" + run);

        // the grid's column keys: ip, hostname
        assertThat(names(page("{\"ip\":\"" + net + "2\"}"))).containsExactly("db-" + run);
        // Hostnames are the names given at creation, so all three match, sorted ascending by name.
        assertThat(names(page("{\"hostname\":{\"$like_nocase\":\"" + run + "\"}}"))).containsExactly("app-" + run, "db-" + run,
                "web-" + run);
    }

    @Test
    void theGridPagesFiltersAndFacetsTheServers() throws Exception {
        gwtService.saveTag(tag("grid-" + run, TagColor.GREEN));
        // The arrays are tag ids to add and tag ids to remove; only db gets the "grid-" tag.
        gwtService.updateVmsTags(filter("{\"name\":\"db-" + run + "\"}"), new Long[] {tags().get("grid-" + run).getId()}, new Long[0]);

        // Three facet keys are asked for: a single column, a "source,tagName" pair, and a
        // five-column combination.
        PageQuery<CVm> pageQuery = query("{\"hostname\":{\"$like_nocase\":\"" + run + "\"}}", "powerState", "source,tagName",
                "lastTaskItemStatus,powerState,status,vlinkStatus,vlinkState");
        // The id is sent back unchanged in the result, so a client can match an answer to the
        // request it made.
        pageQuery.setRequestQueryId(7);
        ServerPageResult<CVm> page = gwtService.getVmsData(pageQuery);

        assertThat(page.getRequestQueryId()).isEqualTo(7);
        assertThat(page.getTotalCount()).isEqualTo(2);
        assertThat(page.getEntries()).extracting(CVm::getName).containsExactly("db-" + run, "web-" + run);
        CVm dbVm = page.getEntries().get(0);
        assertThat(dbVm.getId()).isEqualTo(db.getId());
        assertThat(dbVm.getTags()).extracting(CTag::getName).containsExactly("grid-" + run);
        // The client model uses its own OsName enum from the shared model package, not the
        // com.branovia.os one imported above, hence the full name.
        assertThat(dbVm.getOsInfo().getName()).isEqualTo(com.branovia.model.shared.OsName.WINDOWS_SERVER_2019);
        // Tag facet keys join source and tag name with a comma; web has no tag and counts under
        // "null,null".
        assertThat(page.getTagsFacets()).containsEntry("BRANOVIA,grid-" + run, 1L).containsEntry("null,null", 1L);
        // Both servers were added with power state ON.
        assertThat(facet(page, "powerState")).containsExactly(tuple("ON", 2));
        // One Linux and one Windows server give both OS types.
        assertThat(page.getOsTypes()).containsExactlyInAnyOrder(ServerPageResult.OsType.LINUX, ServerPageResult.OsType.WINDOWS);
        assertThat(page.getMachineTypes()).containsExactly(MachineType.STANDALONE);
    }

    @Test
    void aBadAddressOrNameIsRefusedWithTheCodesMessage() throws Exception {
        // the form's call fails; the client shows its own message for it
        assertThatThrownBy(() -> gwtService.addStandaloneServer(form("bad-" + run, net + "300", "Ubuntu 22.04.3 LTS")))
                .isInstanceOf(ServersideWrapperException.class);
        // A name containing HTML tags is refused with this exact message before anything is saved.
        assertThatThrownBy(() -> gwtService.addStandaloneServer(form("<b>web</b>", net + "9", "Ubuntu 22.04.3 LTS")))
                .isInstanceOf(IllegalArgumentException.class).hasMessage("Input contains html code, couldn't be saved");
        // the REST API answers with the code's messages
        String server = "{\"name\":\"%s\",\"hostname\":\"bad-" + run + "\",\"dnsname\":\"bad.example.com\",\"ip\":\"%s\","
                + "\"os\":\"ubuntu64Guest\",\"osFullName\":\"Ubuntu 22.04.3 LTS\"}";
        // json(method, path, body, status) expects the given HTTP status and returns the parsed
        // body; here 400 with code BadIp.
        JsonNode badIp = api.json(POST, "/servers", String.format(server, "bad-" + run, net + "300"), 400);
        assertThat(badIp.get("code").asText()).isEqualTo("BadIp");
        assertThat(badIp.get("message").asText()).isEqualTo("bad ip string");
        // A name of one blank space counts as empty.
        assertThat(api.json(POST, "/servers", String.format(server, " ", net + "9"), 400).get("message").asText())
                .isEqualTo("name must not be empty");
        // Neither refused server was stored; the run still holds only the two from setup.
        assertThat(names(page(ofThisRun))).containsExactly("db-" + run, "web-" + run);
    }

    @Test
    void serversAreTaggedAndFilteredByTag() throws Exception {
        // A tag saved with no color gets TagService's default color.
        gwtService.saveTag(tag("prod-" + run, null));
        gwtService.saveTag(tag("eu-" + run, TagColor.BLUE));
        // A second tag with the same name is refused with NameBusyException.
        assertThatThrownBy(() -> gwtService.saveTag(tag("prod-" + run, TagColor.RED))).isInstanceOf(NameBusyException.class);
        CTag prod = tags().get("prod-" + run);
        Long eu = tags().get("eu-" + run).getId();
        assertThat(prod.getTagColor()).isEqualTo(TagService.TAG_COLOR_DEFAULT);

        // Both tags go on every server of the run, then eu is taken off db by an id filter.
        gwtService.updateVmsTags(filter(ofThisRun), new Long[] {prod.getId(), eu}, new Long[0]);
        gwtService.updateVmsTags(filter("{\"id\":" + db.getId() + "}"), new Long[0], new Long[] {eu});

        // An $or with a single clause whose source and tagName must both match; only web still has
        // eu.
        assertThat(names(page("{\"$or\":[{\"source\":\"BRANOVIA\",\"tagName\":\"eu-" + run + "\"}]}"))).containsExactly("web-" + run);
        // prod is on both servers (2), eu only on web (1).
        assertThat(gwtService.getVmsData(query(ofThisRun, "source,tagName")).getTagsFacets())
                .containsOnly(entry("BRANOVIA,prod-" + run, 2L), entry("BRANOVIA,eu-" + run, 1L));

        // a tag in use is only removed when the user confirms
        assertThat(gwtService.removeTag(prod, false)).isEqualTo(Messages.message("tags_remove_used_tag_confirm", "prod-" + run, 2));
        // Confirmed, the tag is removed and null is returned.
        assertThat(gwtService.removeTag(prod, true)).isNull();
        // No server keeps the removed tag.
        assertThat(names(page("{\"tagName\":\"prod-" + run + "\"}"))).isEmpty();
    }

    @Test
    void aUserScopedToASmartGroupSeesOnlyItsServers() throws Exception {
        CSmartGroup group = new CSmartGroup();
        group.setName("web-only-" + run);
        // The group matches only names containing "web-" followed by the run id.
        group.setQueryFilter("{\"name\":{\"$like_nocase\":\"web-" + run + "\"}}");
        gwtService.createSmartGroup(group);
        // The group's id is looked up by name among all smart groups for the later delete.
        long webOnly = gwtService.getAllSmartGroups().stream().filter(g -> g.getName().equals(group.getName())).findFirst()
                .orElseThrow().getId();
        AppUser operator = new AppUser();
        operator.setUsername("operator-" + run);
        operator.setEnabled(true);
        // The operator is not an admin, so the grid applies the operator's scope.
        operator = users.save(operator);
        scopeService.addOnUser(operator.getId(), new String[] {group.getName()});
        // From here on gwtService calls run as the operator, up to the end of the test.
        signInProvider.signIn(operator);

        // Scoped to the group, the operator sees only web even though the filter matches both
        // servers.
        assertThat(names(page(ofThisRun))).containsExactly("web-" + run);

        // a smart group that scopes users stays
        assertThatThrownBy(() -> gwtService.deleteSmartGroup(webOnly)).isInstanceOf(CantDeleteException.class)
                .hasMessage(Messages.message("savedFilterService_cant_delete_used_filter"));
        scopeService.deleteFromUser(operator.getId(), new String[] {group.getName()});
        // With its scope removed, the operator sees both servers again.
        assertThat(names(page(ofThisRun))).containsExactly("db-" + run, "web-" + run);
        // Deletes the group now that no user uses it, so later tests do not see it.
        gwtService.deleteSmartGroup(webOnly);
    }

    @Test
    void theRestApiFindsServersAndKeepsTheirCustomProperties() throws Exception {
        // q matches on name and on address alike: the run id finds both, the .2 address finds only
        // db.
        assertThat(api.json(GET, "/servers?q=" + run, null, 200).findValuesAsText("name"))
                .containsExactlyInAnyOrder("web-" + run, "db-" + run);
        assertThat(api.json(GET, "/servers?q=" + net + "2", null, 200).findValuesAsText("name")).containsExactly("db-" + run);
        // name and hostname filters combine; both must match.
        assertThat(api.json(GET, "/servers?name=" + run + "&hostname=db-", null, 200).findValuesAsText("name"))
                .containsExactly("db-" + run);
        assertThat(api.json(GET, "/servers?ip=" + net + "1", null, 200).findValuesAsText("name")).containsExactly("web-" + run);
        // A query parameter the endpoint does not know is answered with 400 and names the
        // parameter.
        assertThat(api.json(GET, "/servers?color=red", null, 400).get("message").asText())
                .isEqualTo("Unknown parameters were used : [color]");

        String properties = "/servers/" + web.getId() + "/properties";
        // PUT sets both key/value pairs on web.
        api.call(PUT, properties, "[{\"key\":\"owner\",\"value\":\"ops\"},{\"key\":\"rack\",\"value\":\"r-" + run + "\"}]", 200);
        Map<String, String> read = new HashMap<>();
        // The answer is an array of objects with key and value, gathered into a map so order does
        // not matter.
        api.json(GET, properties, null, 200).forEach(p -> read.put(p.get("key").asText(), p.get("value").asText()));
        assertThat(read).containsOnly(entry("owner", "ops"), entry("rack", "r-" + run));
        // The server's own record lists the same two properties.
        assertThat(api.json(GET, "/servers/" + web.getId(), null, 200).get("properties")).hasSize(2);
        // DELETE on the properties answers 204 and clears them all.
        api.call(DELETE, properties, null, 204);
        assertThat(api.json(GET, properties, null, 200)).isEmpty();
    }

    @Test
    void tagsAreImportedFromACsvFile() throws Exception {
        // Each CSV line holds a server, found by name or by address, then its tags; the quoted
        // field "a, b <run>" is one tag containing a comma, and db is found by its .2 address.
        String csv = "web-" + run + ",imported-" + run + ",\"a, b " + run + "\"\n" + net + "2,imported-" + run + "\n";
        String answer = mockMvc.perform(multipart("/services/fileUpload/tags")
                        .file(new MockMultipartFile("file", "tags.csv", "text/csv", csv.getBytes(StandardCharsets.UTF_8)))
                        .with(services())
                        .with(user(admin)).with(csrf()))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        // A successful import answers the plain text "OK".
        assertThat(answer).isEqualTo("OK");
        signInProvider.signIn(admin); // a request of the MockMvc clears the thread's sign-in
        assertThat(names(page("{\"tagName\":\"imported-" + run + "\"}"))).containsExactly("db-" + run, "web-" + run);
        // The comma tag was on the web line only.
        assertThat(names(page("{\"tagName\":\"a, b " + run + "\"}"))).containsExactly("web-" + run);

        // No status is expected here; only the body's message is checked.
        String unknown = mockMvc.perform(multipart("/services/fileUpload/tags")
                        .file(new MockMultipartFile("file", "tags.csv", "text/csv", ("nowhere-" + run + ",x").getBytes(StandardCharsets.UTF_8)))
                        .with(services())
                        .with(user(admin)).with(csrf()))
                .andReturn().getResponse().getContentAsString();
        // A server that cannot be found is reported by name in the localized message.
        assertThat(unknown).isEqualTo(Messages.message("tags_import_unknown_servers", "nowhere-" + run));
    }

    @Test
    void theGridIsExportedAsCsv() throws Exception {
        // The query parameter is JSON whose query and sort fields are JSON strings themselves,
        // hence the double escaping; the sort is by name descending.
        String query = "{\"query\":\"{\\\"name\\\":{\\\"$like_nocase\\\":\\\"" + run + "\\\"}}\",\"sort\":\"{\\\"name\\\":\\\"DESCENDING\\\"}\"}";
        String csv = mockMvc.perform(post("/services/epCsvDownload").with(services()).param("query", query)
                        .with(user(admin)).with(csrf()))
                .andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        // Rows end with CRLF; split drops the trailing empty string, so the header plus two rows
        // give three lines.
        List<String> lines = Arrays.asList(csv.split("\r\n"));
        assertThat(lines).hasSize(3);
        assertThat(lines.get(0)).isEqualTo("Report Time,Name,IP Address,Host Name,DNS Name,Operating System,Status,Type,Tags,");
        // The first column is the report time, so only the row's end is compared; web comes first
        // because the sort is descending, and its empty Tags field ends the row with two commas.
        assertThat(lines.get(1)).endsWith(",web-" + run +  "," + net + "1,web-" + run + ",web-" + run
                + ".example.com,Ubuntu 22.04.3 LTS,UNKNOWN,STANDALONE,,");
        assertThat(lines.get(2)).contains(",db-" + run + "," + net + "2,");

        String html = mockMvc.perform(post("/services/epHtmlDownload").with(services()).param("query", query)
                        .param("title", "Servers <" + run + ">").with(user(admin)).with(csrf()))
                .andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        // The title is HTML-escaped in the heading: "<" and ">" come out as "&lt;" and "&gt;".
        assertThat(html).contains("<h1>Servers &lt;" + run + "&gt;</h1>", "<th>Operating System</th>",
                "<td>web-" + run + "</td>", "<td>Microsoft Windows Server 2019 Standard</td>");
    }

    @Test
    void theAdministratorsMessageInForceIsShown() {
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        long now = System.currentTimeMillis();
        String insert = "insert into adminmessage (message, startdate, enddate) values (?, ?, ?)";
        // Shown one hour and two hours back, so it is over.
        jdbc.update(insert, "expired " + run, new Timestamp(now - 7_200_000), new Timestamp(now - 3_600_000));
        // Started a minute ago and ends in an hour, so it is the only one in force.
        jdbc.update(insert, "maintenance " + run, new Timestamp(now - 60_000), new Timestamp(now + 3_600_000));
        // Starts in an hour with no end date, so it is not in force yet.
        jdbc.update(insert, "later " + run, new Timestamp(now + 3_600_000), null);
        try {
            assertThat(gwtService.getCurrentAdminMessage().getMessage()).isEqualTo("maintenance " + run);
        } finally {
            // Removes the three rows even when the assertion fails; all end in a space followed by
            // the run id.
            jdbc.update("delete from adminmessage where message like ?", "% " + run);
        }
    }

    /** Makes the request look as the container maps it through the dispatcher's "/services/*". */
    private static RequestPostProcessor services() {
        return request -> {
            request.setServletPath("/services");
            // For "/services/epCsvDownload" the path info becomes "/epCsvDownload".
            request.setPathInfo(request.getRequestURI().substring("/services".length()));
            request.setAttribute(RequestDispatcher.INCLUDE_MAPPING,
                    new MockHttpServletMapping("", "/services/*", "dispatcherServlet", MappingMatch.PATH));
            return request;
        };
    }

    /** The Add server form's server: its OS chosen from the form's list. */
    private CStandaloneServer form(String hostName, String ip, String osFullName) {
        CStandaloneServer server = new CStandaloneServer();
        server.setHostName(hostName);
        server.setIpAddress(ip);
        server.setOsFullName(osFullName);
        OsInfo osInfo = new OsInfo();
        // The normalizer's results are converted by CConvertor into the client model's enums for
        // OsInfo.
        osInfo.setFamily(CConvertor.convert(normalizer.normalizeFamily(osFullName)));
        osInfo.setArchitecture(CConvertor.convert(normalizer.normalizeArchitecture(osFullName)));
        osInfo.setName(CConvertor.convert(normalizer.normalizeName(osFullName)));
        server.setOsInfo(osInfo);
        return server;
    }

    /**
     * Builds the entity for vmService; name, host name and DNS name derive from one name, for
     * example web-3f2a9c1b and web-3f2a9c1b.example.com, as the CSV row expects.
     */
    private EndpointServer standalone(String name, String ip, String osFullName) {
        EndpointServer vm = new EndpointServer();
        vm.setName(name);
        vm.setHostName(name);
        vm.setDnsName(name + ".example.com");
        vm.setIp(ip);
        vm.setGuestOSFullName(osFullName);
        vm.setOsFamily(normalizer.normalizeFamily(osFullName));
        vm.setOsArchitecture(normalizer.normalizeArchitecture(osFullName));
        vm.setOsName(normalizer.normalizeName(osFullName));
        vm.setType(MachineType.STANDALONE);
        vm.setPowerState(EndpointServerPowerState.ON);
        // Power state ON and status UNKNOWN are what the facet and CSV checks expect.
        vm.setStatus(EndpointServerStatus.UNKNOWN);
        return vm;
    }

    /**
     * A null color is allowed; the service then applies the default.
     */
    private static CTag tag(String name, TagColor color) {
        CTag tag = new CTag();
        tag.setName(name);
        tag.setTagColor(color);
        return tag;
    }

    /**
     * Keys the application's tags by name; Collectors.toMap throws if two tags share a name.
     */
    private Map<String, CTag> tags() {
        return gwtService.getBranoviaTags().stream().collect(Collectors.toMap(CTag::getName, t -> t));
    }

    private static JSONQueryFilter filter(String json) {
        return new JSONQueryFilter().setJsonFilter(json);
    }

    /** The grid's query of its first page, by name, with the facets of the columns. */
    private static PageQuery<CVm> query(String json, String... facets) {
        // A limit of 10 is enough for the run's few servers, and the ascending name sort fixes the
        // order the assertions expect.
        PageQuery<CVm> query = new PageQuery<>();
        query.setLimit(10);
        query.setJsonSort("{\"name\":\"ASCENDING\"}");
        query.setJsonQueryFilter(filter(json));
        query.setColumnKeysForFacets(Arrays.asList(facets));
        return query;
    }

    private ServerPageResult<CVm> page(String json) {
        // A plain page with no facets asked for.
        return gwtService.getVmsData(query(json));
    }

    /**
     * The names of the entries on the page, in the grid's order.
     */
    private static List<String> names(ServerPageResult<CVm> page) {
        return page.getEntries().stream().map(CVm::getName).collect(Collectors.toList());
    }

    private static List<org.assertj.core.groups.Tuple> facet(ServerPageResult<CVm> page, String key) {
        // Throws when no facet for the key was returned; otherwise each facet value becomes a
        // (label, total) tuple.
        return page.getColumnFacets().stream().filter(f -> f.getColumnKey().equals(key)).findFirst().orElseThrow().getFacets()
                .stream().map(f -> tuple(f.getLabel(), f.getTotal())).collect(Collectors.toList());
    }
}

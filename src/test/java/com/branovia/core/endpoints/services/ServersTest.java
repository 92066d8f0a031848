package com.branovia.core.endpoints.services;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.entry;
import static org.assertj.core.api.Assertions.tuple;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.security.test.web.servlet.setup.SecurityMockMvcConfigurers.springSecurity;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.adminmsg.services.AdminMessagesService;
import com.branovia.core.filters.services.SavedFilterService;
import com.branovia.core.filters.services.ScopeService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.security.utils.SignInProviderNew;
import com.branovia.core.tags.services.TagReaderService;
import com.branovia.core.tags.services.TagService;
import com.branovia.core.users.repositories.AppUserRepository;
import com.branovia.management.agents.discovery.entities.EndpointNativeAgent;
import com.branovia.management.agents.discovery.entities.ObservedProperty;
import com.branovia.management.agents.discovery.repositories.EndpointNativeAgentRepository;
import com.branovia.management.agents.discovery.repositories.projection.EpNativeAgentProjection;
import com.branovia.management.agents.discovery.services.EndpointNativeAgentService;
import com.branovia.model.AppUser;
import com.branovia.model.EndpointServer;
import com.branovia.model.SavedFilter;
import com.branovia.model.Tag;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.ColumnFacet;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.Facet;
import com.branovia.model.shared.EndpointVagentStatus;
import com.branovia.model.shared.MachineType;
import com.branovia.model.shared.TagColor;
import com.branovia.model.shared.TagSource;
import com.branovia.os.OsFamily;
import com.branovia.os.OsName;
import com.branovia.os.OsPropertiesNormalizer;
import com.branovia.queryengine.entities.FieldFacet;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.vmanage.server.client.model.BadIpStringException;
import com.branovia.vmanage.server.client.model.BadNodeNameException;
import com.branovia.vmanage.server.client.model.CTag;
import com.branovia.vmanage.server.client.model.CVm;
import com.branovia.vmanage.server.client.model.CantDeleteException;
import com.branovia.vmanage.server.client.model.JSONQueryFilter;
import com.branovia.vmanage.server.client.model.PageQuery;
import com.branovia.vmanage.server.client.model.ServerPageResult;
import com.branovia.vmanage.server.gwtrpc.Validator;
import com.branovia.vmanage.server.service.EndpointServerGwtService;
import com.branovia.vmanage.server.service.SavedFilterGwtService;
import com.branovia.vmanage.server.service.VmService;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Random;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.servlet.RequestDispatcher;
import javax.sql.DataSource;
import javax.servlet.http.MappingMatch;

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
 * The servers grid on two standalone servers of this run: adding them (and refusing bad ones),
 * finding them by filter and facet (through the first commit's EndpointServerGwtService too), a
 * scoped user's view, tagging them, importing tags, exporting the grid as CSV and HTML, and the
 * administrators' message.
 */
@SpringBootTest
@ActiveProfiles("test")
class ServersTest {

    @Autowired
    private VmService vmService;

    @Autowired
    private EndpointServerService endpointServerService;

    @Autowired
    private TagService tagService;

    @Autowired
    private TagReaderService tagReaderService;

    @Autowired
    @Qualifier("pgComputerOsPropertiesNormalizer")
    private OsPropertiesNormalizer normalizer;

    @Autowired
    private EndpointNativeAgentRepository nativeAgentRepository;

    @Autowired
    private EndpointNativeAgentService nativeAgentService;

    @Autowired
    private SavedFilterService savedFilterService;

    @Autowired
    private SavedFilterGwtService savedFilterGwtService;

    @Autowired
    private ScopeService scopeService;

    @Autowired
    private AdminMessagesService adminMessagesService;

    @Autowired
    @Qualifier("rwDataSource")
    private DataSource dataSource;

    @Autowired
    private EndpointServerGwtService endpointServerGwtService;

    @Autowired
    private SignInProviderNew signInProvider;

    @Autowired
    private AppUserRepository users;

    @Autowired
    private WebApplicationContext context;

    private MockMvc mockMvc;

    private final String run = UUID.randomUUID().toString().substring(0, 8);

    /** The first three parts of this run's addresses, so runs do not share servers. */
    private final String net = "10." + new Random().nextInt(256) + "." + new Random().nextInt(256) + ".";

    private AppUser admin;

    private EndpointServer web;

    private EndpointServer db;

    @BeforeEach
    void signInAndAddTwoServers() throws Exception {
        // other tests may have replaced the grid's field aliases in the shared query engine
        endpointServerService.registerFieldAliases();
        mockMvc = MockMvcBuilders.webAppContextSetup(context).apply(springSecurity()).build();
        admin = new AppUser();
        admin.setUsername("servers-" + run);
        admin.setAdmin(true);
        admin.setEnabled(true);
        admin = users.save(admin);
        signInProvider.signIn(admin);
        web = vmService.addOrUpdateStandaloneServer(standalone("web-" + run, net + "1", "Ubuntu 22.04.3 LTS"));
        db = vmService.addOrUpdateStandaloneServer(standalone("db-" + run, net + "2", "Microsoft Windows Server 2019 Standard"));
    }

    @AfterEach
    void signOut() {
        SecurityContextHolder.clearContext();
    }

    @Test
    void twoServersAreAddedAndFoundByFilterAndFacet() throws Exception {
        EndpointServer stored = vmService.getVm(db.getId());
        assertThat(stored.getType()).isEqualTo(MachineType.STANDALONE);
        assertThat(stored.getOsFamily()).isEqualTo(OsFamily.WINDOWS);
        assertThat(stored.getOsName()).isEqualTo(OsName.WINDOWS_SERVER_2019);
        assertThat(stored.getCoreServerId()).isNotBlank();

        // the same address again updates that server instead of adding one
        EndpointServer again = vmService.addOrUpdateStandaloneServer(standalone("web-" + run, net + "1", "Ubuntu 24.04 LTS"));
        assertThat(again.getId()).isEqualTo(web.getId());
        assertThat(vmService.getVm(web.getId()).getOsName()).isEqualTo(OsName.LINUX_UBUNTU_24_X);

        JsonQuery query = new JsonQuery(new Filter("{\"name\":{\"$like_nocase\":\"" + run + "\"}}"), 0, 1,
                "{\"name\":\"ASCENDING\"}");
        query.setFacetFields(Arrays.asList("osFullName", "machineType"));
        SearchResult<EndpointServer> page = endpointServerService.search(query);
        assertThat(page.getTotalResults()).isEqualTo(2);
        assertThat(names(page)).containsExactly("db-" + run);
        assertThat(facet(page, "osFullName").getValues()).containsOnly(entry("Ubuntu 24.04 LTS", 1L),
                entry("Microsoft Windows Server 2019 Standard", 1L));
        assertThat(facet(page, "machineType").getValues()).containsOnly(entry("STANDALONE", 2L));

        // a native agent found on web shows in the grid's native agents and dynamic facets
        EndpointNativeAgent nativeAgent = new EndpointNativeAgent();
        nativeAgent.setEndpointServer(web);
        nativeAgent.setName("native-" + run);
        nativeAgent.setVersion("2.1");
        nativeAgent.setStatus(EndpointVagentStatus.RUNNING);
        nativeAgent.getObservedProperties().add(new ObservedProperty("port", "8443"));
        nativeAgentRepository.save(nativeAgent);
        EpNativeAgentProjection found = nativeAgentService.read(Arrays.asList(web.getId(), db.getId())).get(0);
        assertThat(found.getEndpointServer().getId()).isEqualTo(web.getId());
        assertThat(found.getAgent().getName()).isEqualTo("native-" + run);
        assertThat(found.getAgent().getVersion()).isEqualTo("2.1");
        assertThat(found.getObservedProperties().get(0).getValue()).isEqualTo("8443");
        assertThat(endpointServerService.search(query).getDynamicFacets()).extracting(FieldFacet::getName).containsExactly("native-" + run);

        // the grid's column keys: ip, hostname, osFullName
        assertThat(names(endpointServerService.search(new JsonQuery(new Filter("{\"ip\":\"" + net + "2\"}"))))).containsExactly("db-" + run);
        assertThat(endpointServerService.readOsTypesDistinct(new JsonQuery(new Filter("{\"hostname\":{\"$like_nocase\":\"" + run + "\"}}"))))
                .containsExactlyInAnyOrder("Ubuntu 24.04 LTS", "Microsoft Windows Server 2019 Standard");
    }

    @Test
    void theGridPagesFiltersAndFacetsTheServers() {
        Tag grid = tagService.create("grid-" + run, TagColor.GREEN, TagSource.BRANOVIA);
        endpointServerGwtService.updateVmsTags(new JSONQueryFilter().setJsonFilter("{\"name\":\"db-" + run + "\"}"),
                new Long[] {grid.getId()}, new Long[0]);

        PageQuery<CVm> pageQuery = new PageQuery<>();
        pageQuery.setRequestQueryId(7);
        pageQuery.setOffset(0);
        pageQuery.setLimit(10);
        pageQuery.setJsonSort("{\"name\":\"ASCENDING\"}");
        pageQuery.setJsonQueryFilter(new JSONQueryFilter().setJsonFilter("{\"hostname\":{\"$like_nocase\":\"" + run + "\"}}"));
        pageQuery.setColumnKeysForFacets(Arrays.asList("powerState", "source,tagName", "lastTaskItemStatus,powerState,status,vlinkStatus,vlinkState"));
        ServerPageResult<CVm> page = endpointServerGwtService.getPageResult(pageQuery);

        assertThat(page.getRequestQueryId()).isEqualTo(7);
        assertThat(page.getTotalCount()).isEqualTo(2);
        assertThat(page.getEntries()).extracting(CVm::getName).containsExactly("db-" + run, "web-" + run);
        CVm dbVm = page.getEntries().get(0);
        assertThat(dbVm.getId()).isEqualTo(db.getId());
        assertThat(dbVm.getTags()).extracting(CTag::getName).containsExactly("grid-" + run);
        assertThat(dbVm.getOsInfo().getName()).isEqualTo(com.branovia.model.shared.OsName.WINDOWS_SERVER_2019);
        assertThat(page.getTagsFacets()).containsEntry("BRANOVIA,grid-" + run, 1L).containsEntry("null,null", 1L);
        ColumnFacet power = page.getColumnFacets().stream().filter(f -> f.getColumnKey().equals("powerState")).findFirst().orElseThrow();
        assertThat(power.getFacets()).extracting(Facet::getLabel, Facet::getTotal).containsExactly(tuple("ON", 2));
        assertThat(page.getOsTypes()).containsExactlyInAnyOrder(ServerPageResult.OsType.LINUX, ServerPageResult.OsType.WINDOWS);
        assertThat(page.getMachineTypes()).containsExactly(MachineType.STANDALONE);
    }

    @Test
    void aBadAddressOrNameIsRefusedWithTheCodesMessage() {
        assertThatThrownBy(() -> vmService.addOrUpdateStandaloneServer(standalone("bad-" + run, net + "300", "Ubuntu")))
                .isInstanceOf(BadIpStringException.class).hasMessageContaining("bad ip string");
        assertThatThrownBy(() -> vmService.addOrUpdateStandaloneServer(standalone(" ", net + "9", "Ubuntu")))
                .isInstanceOf(BadNodeNameException.class).hasMessage("name must not be empty");
        assertThatThrownBy(() -> Validator.validateXSS("<b>web</b>"))
                .isInstanceOf(IllegalArgumentException.class).hasMessage("Input contains html code, couldn't be saved");
        assertThat(names(endpointServerService.search(new JsonQuery(new Filter("{\"name\":{\"$like_nocase\":\"" + run + "\"}}")))))
                .containsExactlyInAnyOrder("web-" + run, "db-" + run);
    }

    @Test
    void serversAreTaggedAndFilteredByTag() {
        Tag prod = tagService.create("prod-" + run, TagService.TAG_COLOR_DEFAULT, TagSource.BRANOVIA);
        Tag eu = tagService.create("eu-" + run, TagColor.BLUE, TagSource.BRANOVIA);
        assertThatThrownBy(() -> tagService.create("prod-" + run, TagColor.RED, TagSource.BRANOVIA))
                .isInstanceOf(javax.persistence.EntityExistsException.class);

        Filter ofThisRun = new Filter("{\"name\":{\"$like_nocase\":\"" + run + "\"}}");
        endpointServerService.updateTags(ofThisRun, false, new Long[] {prod.getId(), eu.getId()}, new Long[0]);
        endpointServerService.updateTags(new Filter("{\"id\":" + db.getId() + "}"), false, new Long[0], new Long[] {eu.getId()});

        String byTag = "{\"$or\":[{\"source\":\"BRANOVIA\",\"tagName\":\"eu-" + run + "\"}]}";
        assertThat(names(endpointServerService.search(new JsonQuery(new Filter(byTag))))).containsExactly("web-" + run);
        JsonQuery withTagFacet = new JsonQuery(ofThisRun);
        withTagFacet.setFacetFields(Arrays.asList("source,tagName"));
        assertThat(facet(endpointServerService.search(withTagFacet), "source,tagName").getValues())
                .containsOnly(entry("BRANOVIA,prod-" + run, 2L), entry("BRANOVIA,eu-" + run, 1L));
        assertThat(tagReaderService.readBySource(TagSource.BRANOVIA)).extracting(Tag::getName).contains("prod-" + run, "eu-" + run);

        // a tag in use is only removed when the user confirms
        assertThat(tagService.delete(prod, false)).isEqualTo(Messages.message("tags_remove_used_tag_confirm", "prod-" + run, 2));
        assertThat(tagService.delete(prod, true)).isNull();
        assertThat(names(endpointServerService.search(new JsonQuery(new Filter("{\"tagName\":\"prod-" + run + "\"}"))))).isEmpty();
    }

    @Test
    void aUserScopedToASmartGroupSeesOnlyItsServers() throws Exception {
        SavedFilter webOnly = savedFilterService.create("web-only-" + run, "{\"name\":{\"$like_nocase\":\"web-" + run + "\"}}");
        AppUser operator = new AppUser();
        operator.setUsername("operator-" + run);
        operator.setEnabled(true);
        operator = users.save(operator);
        scopeService.addOnUser(operator.getId(), new String[] {webOnly.getName()});
        signInProvider.signIn(operator);

        JsonQuery ofThisRun = new JsonQuery(new Filter("{\"name\":{\"$like_nocase\":\"" + run + "\"}}"));
        assertThat(names(endpointServerService.search(ofThisRun))).containsExactly("web-" + run);
        assertThat(endpointServerService.readIds(ofThisRun)).containsExactly(web.getId());
        assertThat(endpointServerService.readNotSecured(db.getId())).isNotNull();

        // a smart group that scopes users stays
        assertThatThrownBy(() -> savedFilterGwtService.delete(webOnly)).isInstanceOf(CantDeleteException.class)
                .hasMessage(Messages.message("savedFilterService_cant_delete_used_filter"));
        scopeService.deleteFromUser(operator.getId(), new String[] {webOnly.getName()});
        assertThat(names(endpointServerService.search(ofThisRun))).containsExactlyInAnyOrder("web-" + run, "db-" + run);
        savedFilterGwtService.delete(webOnly);
    }

    @Test
    void tagsAreImportedFromACsvFile() throws Exception {
        String csv = "web-" + run + ",imported-" + run + ",\"a, b " + run + "\"\n" + net + "2,imported-" + run + "\n";
        String answer = mockMvc.perform(multipart("/services/fileUpload/tags")
                        .file(new MockMultipartFile("file", "tags.csv", "text/csv", csv.getBytes(StandardCharsets.UTF_8)))
                        .with(services())
                        .with(user(admin)).with(csrf()))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        assertThat(answer).isEqualTo("OK");
        assertThat(names(endpointServerService.search(new JsonQuery(new Filter("{\"tagName\":\"imported-" + run + "\"}")))))
                .containsExactlyInAnyOrder("web-" + run, "db-" + run);
        assertThat(names(endpointServerService.search(new JsonQuery(new Filter("{\"tagName\":\"a, b " + run + "\"}")))))
                .containsExactly("web-" + run);

        String unknown = mockMvc.perform(multipart("/services/fileUpload/tags")
                        .file(new MockMultipartFile("file", "tags.csv", "text/csv", ("nowhere-" + run + ",x").getBytes(StandardCharsets.UTF_8)))
                        .with(services())
                        .with(user(admin)).with(csrf()))
                .andReturn().getResponse().getContentAsString();
        assertThat(unknown).isEqualTo(Messages.message("tags_import_unknown_servers", "nowhere-" + run));
    }

    @Test
    void theGridIsExportedAsCsv() throws Exception {
        String query = "{\"query\":\"{\\\"name\\\":{\\\"$like_nocase\\\":\\\"" + run + "\\\"}}\",\"sort\":\"{\\\"name\\\":\\\"DESCENDING\\\"}\"}";
        String csv = mockMvc.perform(post("/services/epCsvDownload").with(services()).param("query", query)
                        .with(user(admin)).with(csrf()))
                .andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        List<String> lines = Arrays.asList(csv.split("\r\n"));
        assertThat(lines).hasSize(3);
        assertThat(lines.get(0)).isEqualTo("Report Time,Name,IP Address,Host Name,DNS Name,Operating System,Status,Type,Tags,");
        assertThat(lines.get(1)).endsWith(",web-" + run +  "," + net + "1,web-" + run + ",web-" + run
                + ".example.com,Ubuntu 22.04.3 LTS,UNKNOWN,STANDALONE,,");
        assertThat(lines.get(2)).contains(",db-" + run + "," + net + "2,");

        String html = mockMvc.perform(post("/services/epHtmlDownload").with(services()).param("query", query)
                        .param("title", "Servers <" + run + ">").with(user(admin)).with(csrf()))
                .andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        assertThat(html).contains("<h1>Servers &lt;" + run + "&gt;</h1>", "<th>Operating System</th>",
                "<td>web-" + run + "</td>", "<td>Microsoft Windows Server 2019 Standard</td>");
    }

    @Test
    void theAdministratorsMessageInForceIsShown() {
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        long now = System.currentTimeMillis();
        String insert = "insert into adminmessage (message, startdate, enddate) values (?, ?, ?)";
        jdbc.update(insert, "expired " + run, new Timestamp(now - 7_200_000), new Timestamp(now - 3_600_000));
        jdbc.update(insert, "maintenance " + run, new Timestamp(now - 60_000), new Timestamp(now + 3_600_000));
        jdbc.update(insert, "later " + run, new Timestamp(now + 3_600_000), null);
        try {
            assertThat(adminMessagesService.getCurrentMessage().getMessage()).isEqualTo("maintenance " + run);
        } finally {
            jdbc.update("delete from adminmessage where message like ?", "% " + run);
        }
    }

    /** Makes the request look as the container maps it through the dispatcher's "/services/*". */
    private static RequestPostProcessor services() {
        return request -> {
            request.setServletPath("/services");
            request.setPathInfo(request.getRequestURI().substring("/services".length()));
            request.setAttribute(RequestDispatcher.INCLUDE_MAPPING,
                    new MockHttpServletMapping("", "/services/*", "dispatcherServlet", MappingMatch.PATH));
            return request;
        };
    }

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
        vm.setStatus(EndpointServerStatus.UNKNOWN);
        return vm;
    }

    private static List<String> names(SearchResult<EndpointServer> result) {
        return result.getResults().stream().map(EndpointServer::getName).collect(Collectors.toList());
    }

    private static FieldFacet facet(SearchResult<EndpointServer> result, String name) {
        return result.getFieldFacets().stream().filter(f -> f.getName().equals(name)).findFirst().orElseThrow();
    }
}

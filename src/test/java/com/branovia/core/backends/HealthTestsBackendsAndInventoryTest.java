package com.branovia.core.backends;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.security.test.web.servlet.setup.SecurityMockMvcConfigurers.springSecurity;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.commons.jpa.TransactionalExecutor;
import com.branovia.core.activities.entities.AgentBackendRegistration;
import com.branovia.core.activities.services.ActivityService;
import com.branovia.core.agents.entities.Agent;
import com.branovia.core.agents.services.ToolService;
import com.branovia.core.backends.entities.Backend;
import com.branovia.core.backends.services.BackendPluginService;
import com.branovia.core.backends.services.BackendService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.security.utils.SignInProviderNew;
import com.branovia.core.users.repositories.AppUserRepository;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.AppUser;
import com.branovia.model.EndpointServer;
import com.branovia.model.EndpointVagent;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.model.shared.EndpointVagentStatus;
import com.branovia.model.shared.VLinkStatus;
import com.branovia.model.shared.VariableOsType;
import com.branovia.model.shared.exceptions.GwtServerException;
import com.branovia.signin.RestApi;
import com.branovia.vmanage.server.client.model.CCustomConfig;
import com.branovia.vmanage.server.client.model.CHealthTestScript;
import com.branovia.vmanage.server.client.model.CVAgent;
import com.branovia.vmanage.server.client.model.JSONQueryFilter;
import com.branovia.vmanage.server.client.model.PageQuery;
import com.branovia.vmanage.server.client.model.PageResult;
import com.branovia.vmanage.server.client.model.commons.CVariable;
import com.branovia.vmanage.server.client.model.commons.ItemSuggestion;
import com.branovia.vmanage.server.client.model.modules.library.CBackend;
import com.branovia.vmanage.server.client.modules.library.service.LibraryGwtService;
import com.branovia.vmanage.server.client.modules.servers.service.ServersGwtService;
import com.branovia.vmanage.server.client.service.GwtService;
import com.branovia.vmanage.server.service.HealthTestScriptService;
import com.branovia.vmanage.server.service.VmService;
import com.branovia.vmanage.server.shared.AgentConverter;
import com.branovia.vmanage.server.shared.Tool;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gwt.user.client.ui.SuggestOracle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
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
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.RequestPostProcessor;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * The library's health tests and backends, and the inventory report of backends: a health test
 * uploaded, saved, downloaded and removed (through gwtService, and added and found through the
 * REST API); a backend plugin uploaded and a backend made from it
 * (through the first commit's controllers and libraryGwtService), its secret stored encrypted and
 * masked to the client; a discovery of the backend (serversGwtService) and the inventory CSV.
 */
@SpringBootTest
@ActiveProfiles("test")
class HealthTestsBackendsAndInventoryTest {

    /**
     * Value that the backend configuration shows instead of the password; sent back unchanged on
     * an edit, it keeps the stored secret.
     */
    private static final String MASK = "          ";

    /**
     * Icon bytes put into plugin zips; the refused upload also uses them as its only entry.
     */
    private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 4, 5, 6};

    @Autowired
    private WebApplicationContext context;

    @Autowired
    private AppUserRepository users;

    @Autowired
    private SignInProviderNew signInProvider;

    @Autowired
    private HealthTestScriptService healthTestScriptService;

    @Autowired
    private GwtService gwtService;

    @Autowired
    private ToolService toolService;

    @Autowired
    private LibraryGwtService libraryGwtService;

    @Autowired
    private ServersGwtService serversGwtService;

    @Autowired
    private BackendService backendService;

    @Autowired
    private BackendPluginService backendPluginService;

    @Autowired
    private SecureStringService secureStringService;

    @Autowired
    private ActivityService activityService;

    @Autowired
    private VmService vmService;

    @Autowired
    private TransactionalExecutor txExec;

    @PersistenceContext
    private EntityManager em;

    @Autowired
    @Qualifier("rwDataSource")
    private DataSource dataSource;

    private MockMvc mockMvc;

    /**
     * First eight characters of a random UUID, used as the suffix of every name a test creates.
     */
    private final String run = UUID.randomUUID().toString().substring(0, 8);

    /**
     * A random prefix such as "10.37.201."; the servers get it plus 10, 20, 21 or 22 as their
     * address.
     */
    private final String net = "10." + new Random().nextInt(256) + "." + new Random().nextInt(256) + ".";

    private AppUser admin;

    @BeforeEach
    void signIn() {
        mockMvc = MockMvcBuilders.webAppContextSetup(context).apply(springSecurity()).build();
        admin = new AppUser();
        admin.setUsername("health-" + run);
        admin.setAdmin(true);
        admin.setEnabled(true);
        // allowApi prepares the user for the REST API with a key made from run, which
        // theRestApiAddsHealthTestsAndFindsThemByName signs in with.
        admin = users.save(RestApi.allowApi(admin, secureStringService, "k3y-" + run));
        signInProvider.signIn(admin);
    }

    @AfterEach
    void signOut() {
        SecurityContextHolder.clearContext();
    }

    // ---------------------------------------------------------------- health tests

    @Test
    void aHealthTestIsUploadedSavedDownloadedTheSameAndRemoved() throws Exception {
        String script = "#!/bin/sh\n# check " + run + "\npgrep -x agentd >/dev/null\n";
        // The upload only checks the file and answers with JSON holding valid, fileName and
        // fileContent; nothing is saved until saveHealthTestScript is called.
        String uploaded = perform(multipart("/services/healthTestScriptUpload")
                        .file(new MockMultipartFile("fileUpload", "check.sh", "text/plain", script.getBytes(StandardCharsets.UTF_8)))
                        .with(csrf()))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        // The test saves the file name and content exactly as the upload answer gave them back.
        JsonObject info = JsonParser.parseString(uploaded).getAsJsonObject();
        assertThat(info.get("valid").getAsBoolean()).isTrue();
        assertThat(info.get("fileContent").getAsString()).isEqualTo(script);

        // The tool version must be in the library before the health test is saved; the REST test
        // shows that a script for an unknown agent is refused.
        Agent agent = uploadTool("2.1");
        gwtService.saveHealthTestScript(healthScript("agent alive " + run, agent, info.get("fileName").getAsString(),
                info.get("fileContent").getAsString()));
        // Filtered by this run's script name, because other scripts may be listed too.
        List<CHealthTestScript> named = gwtService.getHealthTestScripts().stream()
                .filter(h -> h.getScriptName().equals("agent alive " + run)).collect(Collectors.toList());
        assertThat(named).hasSize(1);
        CHealthTestScript listed = named.get(0);
        assertThat(listed.getCreator()).isEqualTo(admin.getUsername());
        assertThat(listed.getCreationDate()).isNotNull();
        assertThat(AgentConverter.toModel(listed.getTool())).isEqualTo(agent);
        // havePackageHealthTestScripts looks at tool name and version, so version 9 of the same
        // tool has none.
        assertThat(gwtService.havePackageHealthTestScripts(tool(agent.getName(), "2.1"))).isTrue();
        assertThat(gwtService.havePackageHealthTestScripts(tool(agent.getName(), "9"))).isFalse();

        // The header gives the file name in both the plain and the UTF-8 encoded filename* form.
        byte[] downloaded = perform(get("/services/healthTestScriptDownload")
                        .param("download_type", "download").param("script_id", listed.getId().toString()))
                .andExpect(status().isOk())
                .andExpect(header().string("Content-Disposition", "attachment; filename=\"check.sh\"; filename*=UTF-8''check.sh"))
                .andReturn().getResponse().getContentAsByteArray();
        assertThat(new String(downloaded, StandardCharsets.UTF_8)).isEqualTo(script);

        gwtService.removeHealthTestScript(listed);
        // After the removal, reading by id gives null and the tool version has no health tests
        // left.
        assertThat(healthTestScriptService.get(listed.getId())).isNull();
        assertThat(gwtService.havePackageHealthTestScripts(tool(agent.getName(), "2.1"))).isFalse();
    }

    @Test
    void aHealthTestWithoutANameIsRefused() {
        Agent agent = new Agent("tool-" + run, "1.0");
        // A name of a single space is refused like a missing one, and nothing is stored for the
        // tool.
        assertThatThrownBy(() -> gwtService.saveHealthTestScript(healthScript(" ", agent, "a.sh", "true")))
                .isInstanceOf(IllegalArgumentException.class)
                .hasMessage(Messages.message("health_script_name_missing"));
        assertThat(gwtService.havePackageHealthTestScripts(tool(agent.getName(), "1.0"))).isFalse();
    }

    @Test
    void theRestApiAddsHealthTestsAndFindsThemByName() throws Exception {
        RestApi api = new RestApi(context, admin.getUsername(), "k3y-" + run);
        // Version 1.0 is uploaded so that the POSTs below refer to an agent the library holds.
        uploadTool("1.0");
        // The later variants are made by string replacement: dropping osType, renaming disk- to
        // any-, emptying the content, and changing the version 1.0, which appears only in
        // vagentVersion, to 9.0.
        String disk = "{\"name\":\"disk-" + run + "\",\"comment\":\"checks the disk\",\"vagentName\":\"tool-" + run + "\","
                + "\"vagentVersion\":\"1.0\",\"osType\":\"LINUX\",\"fileName\":\"disk.sh\",\"content\":\"df -h\"}";
        // A created script answers 201 with the url it can be read from.
        String url = api.json(POST, "/health-scripts", disk, 201).get("url").asText();
        JsonNode found = api.json(GET, "/health-scripts?name=disk-" + run, null, 200);
        assertThat(found).hasSize(1);
        assertThat(found.get(0).get("url").asText()).isEqualTo(url);
        assertThat(found.get(0).get("vagentName").asText()).isEqualTo("tool-" + run);
        JsonNode read = api.json(GET, url, null, 200);
        assertThat(read.get("comment").asText()).isEqualTo("checks the disk");
        assertThat(read.get("osType").asText()).isEqualTo("LINUX");
        // read back as it was stored
        assertThat(List.of(read, found.get(0))).allSatisfy(script -> {
            assertThat(script.get("name").asText()).isEqualTo("disk-" + run);
            assertThat(script.get("fileName").asText()).isEqualTo("disk.sh");
            assertThat(script.get("content").asText()).isEqualTo("df -h");
            assertThat(script.get("user").asText()).isEqualTo(admin.getUsername());
        });
        assertThat(api.json(GET, "/health-scripts?name=none-" + run, null, 200)).isEmpty();
        // one without an OS type is stored and answered
        api.json(POST, "/health-scripts", disk.replace("\"osType\":\"LINUX\",", "").replace("disk-", "any-"), 201);

        // refused by the service: one without content, one for an agent the library does not hold
        assertThatThrownBy(() -> api.call(POST, "/health-scripts", disk.replace("df -h", ""), 500))
                .hasRootCauseMessage(Messages.message("health_script_content_missing", "disk-" + run));
        assertThatThrownBy(() -> api.call(POST, "/health-scripts", disk.replace("1.0", "9.0"), 500))
                .hasRootCauseMessage(Messages.message("health_script_agent_unknown", "disk-" + run, "tool-" + run, "9.0"));
        // Only the first disk script was stored; the one without an OS type has the name any-, and
        // both refused ones left nothing behind.
        assertThat(healthTestScriptService.getAllHealthTestScriptsByName("disk-" + run)).hasSize(1);
    }

    // ---------------------------------------------------------------- backends

    @Test
    void aPluginIsUploadedAndABackendMadeFromItKeepsItsSecretEncryptedAndMasked() throws Exception {
        byte[] zip = plugin("console-" + run);
        // The plugin upload answers 201 with the new plugin's id.
        Long pluginId = uploadPlugin("console.zip", zip);
        byte[] downloaded = perform(get("/services/backendPluginDownload").param("backendPluginId", pluginId.toString()))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
        assertThat(downloaded).isEqualTo(zip);
        // The variables come in descriptor order with their declared types, and USER keeps its
        // default admin.
        List<CVariable> variables = libraryGwtService.getPluginConfiguration(pluginId);
        assertThat(variables).extracting(CVariable::getId).containsExactly("URL", "USER", "PASSWORD");
        assertThat(variables).extracting(CVariable::getType).containsExactly(CCustomConfig.CVariableType.STRING,
                CCustomConfig.CVariableType.STRING, CCustomConfig.CVariableType.PASSWORD);
        assertThat(variables.get(1).getDefaultValue()).isEqualTo("admin");

        // a zip without the descriptor is refused
        int refused = perform(multipart("/services/backendPluginUpload")
                        .file(new MockMultipartFile("uploadFormElement", "bad.zip", "application/zip", zip(Collections.singletonMap("icon.png", IMAGE))))
                        .with(csrf()))
                .andReturn().getResponse().getStatus();
        assertThat(refused).isEqualTo(400);

        EndpointServer server = addServer("console-" + run, net + "10");
        // Suggestions are matched by server name with a limit of 5; each key is the server id and
        // each display string is "name (address)".
        List<SuggestOracle.Suggestion> suggestions = libraryGwtService.getSuggestions(new SuggestOracle.Request("console-" + run, 5))
                .getSuggestions().stream().collect(Collectors.toList());
        assertThat(suggestions).hasSize(1);
        assertThat(((ItemSuggestion) suggestions.get(0)).getKey()).isEqualTo(server.getId());
        assertThat(suggestions.get(0).getDisplayString()).isEqualTo("console-" + run + " (" + net + "10)");

        String name = "Console " + run;
        // A null id creates a new backend; values are keyed by the plugin's variable ids.
        libraryGwtService.createOrEditBackend(null, name, pluginId, server.getId(), values("https://console", "admin", "s3cret-" + run));
        CBackend backend = backendsNamed(name).get(0);
        assertThat(backend.getToolName()).isEqualTo("console-" + run);
        assertThat(backend.getPluginId()).isEqualTo(pluginId);
        assertThat(backend.getEndpointServerId()).isEqualTo(server.getId());
        assertThat(backend.getCreatedBy()).isEqualTo(admin.getUsername());
        // The tool icon reaches the client as a base64 data URL.
        assertThat(backend.getToolByteCode()).startsWith("data:image/jpg;base64,");

        // stored encrypted, masked to the client
        Map<String, Object> row = new JdbcTemplate(dataSource).queryForMap(
                "select arguments, secretarguments from backend where id = ?", backend.getId());
        assertThat(row.values()).allSatisfy(value -> assertThat((String) value).doesNotContain("s3cret").doesNotContain("https"));
        Backend stored = backendService.readById(backend.getId());
        // Decrypting the stored secret arguments through secureStringService gives back the
        // password.
        assertThat(secureStringService.read(stored.getSecretArguments())).contains("s3cret-" + run);
        // The URL is shown in clear, while the password comes back only as MASK.
        assertThat(configured(backend.getId())).containsEntry("URL", "https://console").containsEntry("PASSWORD", MASK);

        // the mask given back keeps the secret; a new value replaces it
        libraryGwtService.createOrEditBackend(backend.getId(), name, pluginId, server.getId(), values("https://other", "admin", MASK));
        assertThat(configured(backend.getId())).containsEntry("URL", "https://other").containsEntry("PASSWORD", MASK);
        assertThat(secureStringService.read(backendService.readById(backend.getId()).getSecretArguments())).contains("s3cret-" + run);
        // A value other than MASK replaces the secret, and the old one is gone from the decrypted
        // text.
        libraryGwtService.createOrEditBackend(backend.getId(), name, pluginId, server.getId(), values("https://other", "admin", "new-" + run));
        assertThat(secureStringService.read(backendService.readById(backend.getId()).getSecretArguments())).contains("new-" + run)
                .doesNotContain("s3cret");

        // a required variable without a value, and a second backend of the same name, are refused
        assertThatThrownBy(() -> libraryGwtService.createOrEditBackend(null, "Other " + run, pluginId, server.getId(),
                values("", "admin", "x"))).isInstanceOf(GwtServerException.class).hasMessageContaining("Console URL");
        assertThatThrownBy(() -> libraryGwtService.createOrEditBackend(null, name, pluginId, server.getId(),
                values("https://console", "admin", "x"))).isInstanceOf(GwtServerException.class).hasMessageContaining(name);

        // After the backend is removed, reading its plugin by id throws IllegalArgumentException,
        // so the plugin does not outlive it.
        libraryGwtService.removeBackend(backend.getId());
        assertThat(backendService.readById(backend.getId())).isNull();
        assertThat(backendsNamed(name)).isEmpty();
        assertThatThrownBy(() -> backendPluginService.readPluginById(pluginId)).isInstanceOf(IllegalArgumentException.class);
    }

    // ---------------------------------------------------------------- inventory report

    @Test
    void anInventoryReportIsProducedAndDownloadedAsCsvWithARowPerServer() throws Exception {
        // The plugin's tool name is the name the installations and the registration below use.
        String tool = "console-" + run;
        Long pluginId = uploadPlugin("inventory.zip", plugin(tool));
        // console hosts the backend; web and db get installations of the tool.
        EndpointServer console = addServer("console-" + run, net + "20");
        EndpointServer web = addServer("web-" + run, net + "21");
        EndpointServer db = addServer("db-" + run, net + "22");
        // One transaction: console is marked INSTALLED, web gets 3.2 running, db gets 3.1 stopped,
        // and web is registered with the console backend in group front.
        txExec.execute(() -> {
            em.find(EndpointServer.class, console.getId()).setVlinkStatus(VLinkStatus.INSTALLED);
            install(web, tool, "3.2");
            install(db, tool, "3.1");
            AgentBackendRegistration registration = new AgentBackendRegistration();
            // getReference links the entities by id without loading them.
            registration.setEndpointServer(em.getReference(EndpointServer.class, web.getId()));
            registration.setAgentName(tool);
            registration.setAgentVersion("3.2");
            registration.setBackend(em.getReference(EndpointServer.class, console.getId()));
            registration.setBackendPolicyGroup("front");
            em.persist(registration);
        });
        String name = "Inventory " + run;
        libraryGwtService.createOrEditBackend(null, name, pluginId, console.getId(), values("https://console", "admin", "pw"));
        Long backendId = backendsNamed(name).get(0).getId();
        // No discovery has run yet, so the date is empty.
        assertThat(backendsNamed(name).get(0).getLastDiscoveryRunDate()).isNull();

        // Starts a discovery for the one backend; it creates a single task item, found below, on
        // the backend's server.
        Long discoveryId = serversGwtService.createDiscoveryReport(Collections.singletonList(backendId), true);
        AgentTaskItem item = txExec.invokeReadOnly(() -> em.createQuery("select i from AgentTaskItem i where i.backendId = :backend",
                AgentTaskItem.class).setParameter("backend", backendId).getSingleResult());
        assertThat(item.getEndpointServer().getId()).isEqualTo(console.getId());
        // The item may already be finished; if it is not, the report is not ready and its download
        // answers 500 until the item is set to DONE.
        if (!item.getStatus().isFinished()) {
            assertThat(serversGwtService.isDiscoveryReportReady(discoveryId)).isFalse();
            int notReady = perform(get("/services/inventoryReportDownload").param("discoveryReportId", discoveryId.toString()))
                    .andReturn().getResponse().getStatus();
            assertThat(notReady).isEqualTo(500);
            // the execution server reports the run done
            activityService.updateTaskByItemId(item.getId(), null, null, null, AgentTaskItemStatus.DONE, null, null);
        }
        // Once the item is DONE, the report is ready and the backend records when discovery last
        // ran.
        assertThat(serversGwtService.isDiscoveryReportReady(discoveryId)).isTrue();
        assertThat(backendsNamed(name).get(0).getLastDiscoveryRunDate()).isNotNull();

        String csv = perform(get("/services/inventoryReportDownload").param("discoveryReportId", discoveryId.toString()))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        // Lines end in CRLF; the header has four server columns and one column per backend, named
        // "backend (tool)".
        List<String> lines = Arrays.asList(csv.split("\r\n"));
        assertThat(lines.get(0)).isEqualTo("\"Server\",\"DNS name\",\"IP addresses\",\"Operating system\",\"" + name + " (" + tool + ")\"");
        // Only this run's rows are checked: console is "Not installed" although its link is
        // INSTALLED; web shows 3.2 running and its group; db shows 3.1 stopped and not registered.
        assertThat(lines.subList(1, lines.size()).stream().filter(line -> line.contains(run))).containsExactlyInAnyOrder(
                "\"console-" + run + "\",\"console-" + run + ".example.test\",\"" + net + "20\",\"Ubuntu Linux (64-bit)\",\"Not installed\"",
                "\"web-" + run + "\",\"web-" + run + ".example.test\",\"" + net + "21\",\"Ubuntu Linux (64-bit)\","
                        + "\"3.2 (RUNNING), registered with the backend in group front\"",
                "\"db-" + run + "\",\"db-" + run + ".example.test\",\"" + net + "22\",\"Ubuntu Linux (64-bit)\","
                        + "\"3.1 (STOPPED), not registered with the backend\"");
        long servers = new JdbcTemplate(dataSource).queryForObject("select count(*) from endpointserver", Long.class);
        // There is one row for every server in the table plus the header, so servers from other
        // tests appear as well.
        assertThat(lines).hasSize((int) servers + 1);

        // the existing data of the backend gives the same report
        String existing = perform(get("/services/inventoryReportDownload").param("backendsIds", backendId.toString()))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        assertThat(existing).isEqualTo(csv);

        // An unknown report id is refused with GwtServerException rather than reported as not
        // ready.
        assertThatThrownBy(() -> serversGwtService.isDiscoveryReportReady(-1L)).isInstanceOf(GwtServerException.class);
    }

    // ---------------------------------------------------------------- helpers

    /** A health test as the Library's form sends it. */
    private static CHealthTestScript healthScript(String name, Agent agent, String fileName, String content) {
        // The OS is always LINUX and the comment is fixed; only name, tool, file name and content
        // vary.
        CHealthTestScript script = new CHealthTestScript();
        script.setScriptName(name);
        script.setTool(new Tool(agent.getName(), agent.getVersion()));
        script.setOs(VariableOsType.LINUX);
        script.setFileName(fileName);
        script.setFileContent(content);
        script.setComment("made by a test");
        return script;
    }

    /** Version of this run's tool, uploaded to the library. */
    private Agent uploadTool(String version) throws Exception {
        // The descriptor holds only name, version and LINUX and is the zip's single entry; the
        // upload goes straight to toolService under the thread's sign-in.
        Agent agent = new Agent("tool-" + run, version);
        String descriptor = "{\"name\":\"" + agent.getName() + "\",\"version\":\"" + version + "\",\"osFamily\":\"LINUX\"}";
        toolService.createOrAdd(agent.getName() + ".vai", new ByteArrayInputStream(zip(
                Collections.singletonMap("vai.json", descriptor.getBytes(StandardCharsets.UTF_8)))));
        return agent;
    }

    /**
     * Carries only the tool name and version, which is what the havePackageHealthTestScripts
     * checks set.
     */
    private static CVAgent tool(String name, String version) {
        CVAgent agent = new CVAgent();
        agent.setTool(new Tool(name, version));
        return agent;
    }

    /**
     * Sends the zip as the part "uploadFormElement", expects 201, checks that the file name is
     * echoed and returns the plugin id from the answer.
     */
    private Long uploadPlugin(String fileName, byte[] zip) throws Exception {
        String answer = perform(multipart("/services/backendPluginUpload")
                        .file(new MockMultipartFile("uploadFormElement", fileName, "application/zip", zip))
                        .with(csrf()))
                .andExpect(status().isCreated()).andReturn().getResponse().getContentAsString();
        JsonObject info = JsonParser.parseString(answer).getAsJsonObject();
        assertThat(info.get("fileName").getAsString()).isEqualTo(fileName);
        return info.get("id").getAsLong();
    }

    private static byte[] plugin(String tool) throws IOException {
        // URL is a required STRING titled "Console URL", USER defaults to admin, and PASSWORD is a
        // required PASSWORD.
        String descriptor = "{\"tool\":\"" + tool + "\",\"customConfig\":{\"variables\":["
                + "{\"id\":\"URL\",\"title\":\"Console URL\",\"type\":\"STRING\",\"required\":true},"
                + "{\"id\":\"USER\",\"title\":\"User\",\"type\":\"STRING\",\"defaultValue\":\"admin\"},"
                + "{\"id\":\"PASSWORD\",\"title\":\"Password\",\"type\":\"PASSWORD\",\"required\":true}]}}";
        // LinkedHashMap keeps the entry order, so plugin.json is written first, then the icon and
        // the script.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("plugin.json", descriptor.getBytes(StandardCharsets.UTF_8));
        entries.put("icon.png", IMAGE);
        entries.put("bin/inventory.sh", "#!/bin/sh\n".getBytes(StandardCharsets.UTF_8));
        return zip(entries);
    }

    /**
     * Entries are written in the map's iteration order; try-with-resources finishes the archive
     * before its bytes are read.
     */
    private static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Keyed by the plugin's variable ids; MASK passed as password keeps the stored secret on an
     * edit.
     */
    private static HashMap<String, String> values(String url, String user, String password) {
        HashMap<String, String> values = new HashMap<>();
        values.put("URL", url);
        values.put("USER", user);
        values.put("PASSWORD", password);
        return values;
    }

    private Map<String, String> configured(Long backendId) {
        // The variables come back with the backend's values in defaultValue; String.valueOf turns
        // a null value into "null", and a repeated id would make toMap throw.
        return libraryGwtService.getPluginConfigurationWIthValues(backendId).stream()
                .collect(Collectors.toMap(CVariable::getId, v -> String.valueOf(v.getDefaultValue())));
    }

    /**
     * Asks for the first ten backends matching the name filter, sorted by name; the callers use
     * the first entry or check for none.
     */
    private List<CBackend> backendsNamed(String name) throws Exception {
        PageQuery<CBackend> query = new PageQuery<>();
        query.setOffset(0);
        query.setLimit(10);
        query.setJsonSort("{\"name\":\"ASCENDING\"}");
        query.setJsonQueryFilter(new JSONQueryFilter().setJsonFilter("{\"name\":\"" + name + "\"}"));
        PageResult<CBackend> page = libraryGwtService.getBackends(query);
        return page.getEntries();
    }

    /**
     * The DNS name and OS name set here are the ones the inventory CSV rows expect.
     */
    private EndpointServer addServer(String name, String address) throws Exception {
        EndpointServer server = new EndpointServer();
        server.setName(name);
        server.setDnsName(name + ".example.test");
        server.setIp(address);
        server.setGuestOSFullName("Ubuntu Linux (64-bit)");
        return vmService.addOrUpdateStandaloneServer(server);
    }

    /**
     * Must run inside a transaction, as in the txExec block, since it uses em.persist; only
     * version "3.2" is RUNNING, and any other version is STOPPED.
     */
    private void install(EndpointServer server, String tool, String version) {
        EndpointVagent installation = new EndpointVagent();
        installation.setEndpointServer(em.getReference(EndpointServer.class, server.getId()));
        installation.setAgent(new Agent(tool, version));
        installation.setStatus("3.2".equals(version) ? EndpointVagentStatus.RUNNING : EndpointVagentStatus.STOPPED);
        em.persist(installation);
    }

    /**
     * Performs the request as the administrator; the sign-in of this thread, which the request's
     * security filters clear, is made again.
     */
    private ResultActions perform(MockHttpServletRequestBuilder request) throws Exception {
        try {
            return mockMvc.perform(request.with(services()).with(user(admin)));
        } finally {
            // In finally, so the administrator is signed in again even when the request throws.
            signInProvider.signIn(admin);
        }
    }

    /** Makes the request look as the container maps it through the dispatcher's "/services/*". */
    private static RequestPostProcessor services() {
        return request -> {
            request.setServletPath("/services");
            // The path info is the URI after "/services"; for example,
            // "/services/backendPluginUpload" gives "/backendPluginUpload".
            request.setPathInfo(request.getRequestURI().substring("/services".length()));
            request.setAttribute(RequestDispatcher.INCLUDE_MAPPING,
                    new MockHttpServletMapping("", "/services/*", "dispatcherServlet", MappingMatch.PATH));
            return request;
        };
    }
}

package com.branovia.core.agents;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.security.test.web.servlet.setup.SecurityMockMvcConfigurers.springSecurity;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.commons.jpa.TransactionalExecutor;
import com.branovia.core.agentpackages.services.AgentPackageRevisionService;
import com.branovia.core.agentpackages.services.NewAgentPackageService;
import com.branovia.core.agents.entities.Agent;
import com.branovia.core.agents.entities.ToolVersionBo;
import com.branovia.core.agents.services.AgentService;
import com.branovia.core.agents.services.ToolService;
import com.branovia.core.agents.services.ToolVersionService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.security.utils.SignInProviderNew;
import com.branovia.core.users.repositories.AppUserRepository;
import com.branovia.dao.AgentPackageDao;
import com.branovia.management.agents.discovery.services.AgentDiscoveryFileService;
import com.branovia.model.AgentPackage;
import com.branovia.model.AppUser;
import com.branovia.model.PolicyRule;
import com.branovia.model.shared.OsSupportInfo;
import com.branovia.model.shared.VariableOsType;
import com.branovia.model.shared.exceptions.ElementNotFoundException;
import com.branovia.model.shared.exceptions.VaiUploadNotSupportedException;
import com.branovia.os.OsFamily;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.signin.RestApi;
import com.branovia.vmanage.server.client.model.CAgentService;
import com.branovia.vmanage.server.client.model.CVAgent;
import com.branovia.vmanage.server.client.model.DeleteElementException;
import com.branovia.vmanage.server.client.model.commons.CVariable;
import com.branovia.vmanage.server.client.service.GwtService;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.persistence.EntityManager;
import javax.servlet.RequestDispatcher;
import javax.servlet.http.MappingMatch;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletMapping;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.RequestPostProcessor;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * The library: tools uploaded as .vai files and listed (through gwtService and the REST API's
 * search), bad uploads refused, the revisions of management packages and their removal,
 * orchestration scripts and the agent discovery file.
 */
@SpringBootTest
@ActiveProfiles("test")
class LibraryTest {

    /**
     * Icon bytes packed into every package that vai() builds; the first test expects the icon
     * endpoint to serve exactly these bytes back.
     */
    private static final byte[] ICON = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    @Autowired
    private WebApplicationContext context;

    @Autowired
    private AppUserRepository users;

    @Autowired
    private SignInProviderNew signInProvider;

    @Autowired
    private AuthorizationService authorizationService;

    @Autowired
    private ToolService toolService;

    @Autowired
    private ToolVersionService toolVersionService;

    @Autowired
    private AgentService agentService;

    @Autowired
    private GwtService gwtService;

    @Autowired
    private SecureStringService secureStringService;

    @Autowired
    private NewAgentPackageService agentPackageService;

    @Autowired
    private AgentPackageRevisionService revisionService;

    @Autowired
    private AgentPackageDao packageDao;

    @Autowired
    private AgentDiscoveryFileService discoveryFileService;

    @Autowired
    private TransactionalExecutor txExec;

    @Autowired
    private EntityManager entityManager;

    /**
     * Rebuilt in signIn before every test, so no request state carries over between tests.
     */
    private MockMvc mockMvc;

    /**
     * The first eight characters of a random UUID, which come before its first dash; for example,
     * a UUID starting "3f2a9c1e-" gives "3f2a9c1e".
     */
    private final String run = UUID.randomUUID().toString().substring(0, 8);

    /**
     * One tool name per test instance, used by the uploads, the packages and the REST queries
     * alike.
     */
    private final String tool = "tool-" + run;

    private AppUser admin;

    @BeforeEach
    void signIn() {
        // springSecurity() puts the security filter chain in front of the controllers, so each
        // request must carry user(admin) to be authenticated.
        mockMvc = MockMvcBuilders.webAppContextSetup(context).apply(springSecurity()).build();
        admin = new AppUser();
        admin.setUsername("library-" + run);
        admin.setAdmin(true);
        admin.setEnabled(true);
        // allowApi prepares the user for the REST API with a key made from run, which the REST
        // test signs in with later; the saved entity replaces admin so that it carries its
        // database id.
        admin = users.save(RestApi.allowApi(admin, secureStringService, "k3y-" + run));
        // Direct calls to the services and to gwtService take their user from this thread's
        // sign-in, not from a MockMvc request.
        signInProvider.signIn(admin);
    }

    @AfterEach
    void signOut() {
        // Without this, the next test on the same thread would start signed in as this test's
        // user.
        SecurityContextHolder.clearContext();
    }

    @Test
    void aToolIsUploadedForTwoSystemsAndListedWithItsIcon() throws Exception {
        // Both uploads share the tool name and version 1.0 but differ in file name and OS family;
        // both are answered with the ok message, so the second joins the existing version.
        assertThat(upload(tool + "-linux.vai", vai(tool, "LINUX", "[\"AGENTLESS\"]"))).isEqualTo(Messages.message("gwtrpc_ok"));
        assertThat(upload(tool + "-win.vai", vai(tool, "WINDOWS", "[\"UNSTOPPABLE\"]"))).isEqualTo(Messages.message("gwtrpc_ok"));

        // The two packages end up as one version 1.0 with two vais, and the supported families
        // come back in upload order, LINUX then WINDOWS.
        ToolVersionBo version = toolVersionService.readByNameAndVersion(tool, "1.0");
        assertThat(version.getDisplayName()).isEqualTo("Tool " + run);
        assertThat(version.getToolVersion().getVais()).hasSize(2);
        assertThat(version.getSupportedOSFamilies()).containsExactly(OsFamily.LINUX, OsFamily.WINDOWS);
        // After one package with AGENTLESS and one with UNSTOPPABLE, the version reports agentless
        // true and stoppable false.
        assertThat(version.isAgentLess()).isTrue();
        assertThat(version.isStoppable()).isFalse();
        // The variables are read inside a read-only transaction, so the vais and their variables
        // are fetched within one unit of work; their ids keep the descriptor's order, PORT then
        // SECRET.
        assertThat(txExec.invokeReadOnly(() -> version(tool).getToolVersion().getVais().get(0).getVariables()))
                .extracting("id").containsExactly("PORT", "SECRET");
        // Agent is compared by equality on name and version, so a new instance matches the stored
        // one.
        assertThat(agentService.read()).contains(new Agent(tool, "1.0"));
        assertThat(toolService.readNames()).contains(tool);

        // the Library's list of agents
        CVAgent listed = gwtService.getAgents().stream().filter(a -> a.getTool().getName().equals(tool))
                .findFirst().orElseThrow();
        assertThat(listed.getLabel()).isEqualTo("Tool " + run);
        assertThat(listed.getTool().getVersion()).isEqualTo("1.0");
        assertThat(listed.isStoppable()).isTrue(); // from the first package
        assertThat(listed.getCustomConfig().getVariables()).extracting(CVariable::getId).containsExactly("PORT", "SECRET");
        // PORT is declared in both packages, so its variable lists both OS types.
        assertThat(listed.getCustomConfig().getVariables().get(0).getOsTypes())
                .containsExactly(VariableOsType.LINUX, VariableOsType.WINDOWS);
        // There is one support entry per uploaded file, named after the upload's file name.
        assertThat(listed.getOsSupportInfo()).extracting(OsSupportInfo::getPackageName)
                .containsExactlyInAnyOrder(tool + "-linux.vai", tool + "-win.vai");
        assertThat(gwtService.getNonBranoviaAgents()).extracting(a -> a.getTool().getName()).contains(tool);

        // The icon endpoint takes the tool name as a parameter and returns the icon.png bytes of
        // the uploaded package unchanged.
        byte[] icon = mockMvc.perform(get("/services/agentIcon").param("name", tool).with(services()).with(user(admin)))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
        assertThat(icon).isEqualTo(ICON);
        // A name with no tool still gets a 200 answer with an image; only its leading four bytes
        // are compared, against the same start as ICON.
        byte[] blank = mockMvc.perform(get("/services/agentIcon").param("name", "none-" + run).with(services()).with(user(admin)))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
        assertThat(Arrays.copyOf(blank, 4)).isEqualTo(new byte[] {(byte) 0x89, 'P', 'N', 'G'});

        // a user sees the tool once it is given to the user
        AppUser operator = new AppUser();
        // The operator is not an administrator, so what it sees depends on the tools granted to
        // it.
        operator.setUsername("operator-" + run);
        operator.setEnabled(true);
        operator = users.save(operator);
        // Signing the operator in replaces the administrator on this thread, so the calls that
        // follow are filtered for the operator.
        signInProvider.signIn(operator);
        assertThat(toolService.readNames()).doesNotContain(tool);
        authorizationService.updateToolsOnUser(operator.getId(), new String[] {tool});
        // containsExactly shows that, once the tool is granted, the operator's agent list holds
        // this one tool and nothing else.
        assertThat(agentService.read()).containsExactly(new Agent(tool, "1.0"));
        assertThat(toolVersionService.readByUserId(operator.getId())).extracting(ToolVersionBo::getName).containsExactly(tool);
    }

    @Test
    void aBadUploadIsRefused() throws Exception {
        // A body that is not a zip and a package whose tool name has the prefix used on the next
        // line both get this same message; the status is still 200, since upload() expects it.
        String notSupported = Messages.message("gwtrpc_branovia_vai_filename");
        assertThat(upload(tool + ".vai", "not a package".getBytes(StandardCharsets.UTF_8))).isEqualTo(notSupported);
        assertThat(upload("own-" + run + ".vai", vai("branovia-" + run, "LINUX", "[]"))).isEqualTo(notSupported);
        signInProvider.signIn(admin); // a request of the MockMvc clears the thread's sign-in
        // Called directly, the service refuses the MAC family by throwing
        // VaiUploadNotSupportedException instead of returning a message.
        assertThatThrownBy(() -> toolService.createOrAdd("mac-" + run + ".vai", new ByteArrayInputStream(vai(tool, "MAC", "[]"))))
                .isInstanceOf(VaiUploadNotSupportedException.class);
        // None of the three refused uploads left a version of the tool behind.
        assertThat(toolVersionService.readByName(tool)).isEmpty();

        assertThat(upload(tool + ".vai", vai(tool, "LINUX", "[]"))).isEqualTo(Messages.message("gwtrpc_ok"));
        // A second upload under a file name already in use gets the busy message, and the first
        // package's OS family is left as it was.
        assertThat(upload(tool + ".vai", vai(tool, "AIX", "[]"))).isEqualTo(Messages.message("gwtrpc_busy_vai_filename"));
        assertThat(toolVersionService.readByNameAndVersion(tool, "1.0").getSupportedOSFamilies()).containsExactly(OsFamily.LINUX);
    }

    @Test
    void theRestApiFindsAToolByNameAndVersion() throws Exception {
        // The answer is not checked here; savePackage then links a package named web to tool
        // version 1.0, and the search result later links to that package.
        upload(tool + ".vai", vai(tool, "LINUX", "[\"UNSTOPPABLE\"]"));
        savePackage("web");
        // Signs in to the REST API with the administrator's name and the key that signIn set.
        RestApi api = new RestApi(context, admin.getUsername(), "k3y-" + run);
        // The search matches both name and version; the single result reports stoppable false,
        // after the UNSTOPPABLE capability, and holds a link to the web package.
        JsonNode found = api.json(GET, "/vagents?name=" + tool + "&version=1.0", null, 200);
        assertThat(found).hasSize(1);
        assertThat(found.get(0).get("stoppable").asBoolean()).isFalse();
        assertThat(found.get(0).get("supportedOsFamily")).extracting(JsonNode::asText).containsExactly("LINUX");
        assertThat(found.get(0).findValuesAsText("href")).anyMatch(href -> href.endsWith("/config-packages/web"));
        // The result's own url reads the tool back by itself.
        assertThat(api.json(GET, found.get(0).get("url").asText(), null, 200).get("name").asText()).isEqualTo(tool);
        // An unknown version and an empty name both give an empty array rather than an error.
        assertThat(api.json(GET, "/vagents?name=" + tool + "&version=2.0", null, 200)).isEmpty();
        assertThat(api.json(GET, "/vagents?name=&version=1.0", null, 200)).isEmpty();
    }

    @Test
    void packageRevisionsAreNumberedAndAPackageARuleAppliesStays() throws Exception {
        // Each save asks revisionService for the next revision of the name web, so saving twice
        // yields 0.1 and then 0.2.
        AgentPackage first = savePackage("web");
        AgentPackage second = savePackage("web");
        assertThat(first.getRevision()).isEqualTo("0.1");
        assertThat(second.getRevision()).isEqualTo("0.2");
        // The packages come back newest revision first.
        assertThat(agentPackageService.readByNameAndToolInDescRevisionOrder("web", tool, "1.0"))
                .extracting(AgentPackage::getId).containsExactly(second.getId(), first.getId());
        assertThat(gwtService.getAgentPackages()).extracting(CAgentService::getId).contains(first.getId(), second.getId());

        // A policy rule pointing at the second package makes its removal fail with
        // DeleteElementException, while the first package, which no rule uses, is removed.
        txExec.execute(() -> {
            PolicyRule rule = new PolicyRule();
            // packageDao.get loads the package inside this transaction, so the rule refers to a
            // managed entity when it is persisted.
            rule.setAgentPackage(packageDao.get(second.getId()));
            entityManager.persist(rule);
        });
        assertThatThrownBy(() -> gwtService.removeAgentPackages(new CAgentService[] {service(second)}))
                .isInstanceOf(DeleteElementException.class);
        gwtService.removeAgentPackages(new CAgentService[] {service(first)});
        assertThat(agentPackageService.readNotSecured(first.getId())).isNull();
        // Removing the same package again throws ElementNotFoundException; a second removal is not
        // silently accepted.
        assertThatThrownBy(() -> gwtService.removeAgentPackages(new CAgentService[] {service(first)}))
                .isInstanceOf(ElementNotFoundException.class);
    }

    @Test
    void anOrchestrationScriptIsUploadedAndDownloadedBackTheSame() throws Exception {
        // The script contains a non-ASCII character, so the byte comparison at the end also covers
        // how the text is encoded.
        byte[] script = ("#!/bin/sh\necho orchestrate " + run + " \u00e9\n").getBytes(StandardCharsets.UTF_8);
        String answer = mockMvc.perform(multipart("/services/orchestrationScriptUpload")
                        .file(new MockMultipartFile("fileUpload", "run-" + run + ".sh", "text/plain", script))
                        .with(services()).with(user(admin)).with(csrf()))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        assertThat(answer).contains("\"valid\":true").contains("\"fileName\":\"run-" + run + ".sh\"");
        // Takes the digits that follow "id": in the JSON answer; for example, an answer holding
        // "id":42 yields "42". If there is no such key, the whole answer is left unchanged.
        String id = answer.replaceAll(".*\"id\":(\\d+).*", "$1");

        // The download is a POST, so it needs csrf(); it names the script by the id taken from the
        // upload answer.
        byte[] downloaded = mockMvc.perform(post("/services/orchestrationScriptDownload")
                        .param("download_type", "download").param("script_id", id)
                        .with(services()).with(user(admin)).with(csrf()))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
        assertThat(downloaded).isEqualTo(script);
    }

    @Test
    void theDiscoveryFileIsUploadedAndSuggestedBack() throws Exception {
        String json = "{\"agents\":[\"" + run + "\"]}";
        // No status is expected here because the answer text itself is compared with the ok
        // message.
        String answer = mockMvc.perform(multipart("/services/discoveryScriptUpload")
                        .file(new MockMultipartFile("fileUpload", "discovery-" + run + ".json", "application/json",
                                json.getBytes(StandardCharsets.UTF_8)))
                        .with(services()).with(user(admin)).with(csrf()))
                .andReturn().getResponse().getContentAsString();
        assertThat(answer).isEqualTo(Messages.message("gwtrpc_ok"));
        // The stored file read back as the most recently updated one holds the uploaded JSON
        // unchanged.
        assertThat(discoveryFileService.readMostUpdated().getLongTextContent()).isEqualTo(json);
        String suggested = mockMvc.perform(get("/services/suggestedDiscoveryFileDownload").with(services()).with(user(admin)))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        assertThat(suggested).isEqualTo(json);

        // Malformed JSON is refused with status 400, and the file stored before it stays the one
        // served.
        int refused = mockMvc.perform(multipart("/services/discoveryScriptUpload")
                        .file(new MockMultipartFile("fileUpload", "bad.json", "application/json", "{no".getBytes(StandardCharsets.UTF_8)))
                        .with(services()).with(user(admin)).with(csrf()))
                .andReturn().getResponse().getStatus();
        assertThat(refused).isEqualTo(400);
        assertThat(discoveryFileService.readMostUpdated().getLongTextContent()).isEqualTo(json);
    }

    /**
     * Persists an AGENT_FULL package of the run's tool version 1.0 in one transaction and returns
     * it, with its id and revision set.
     */
    private AgentPackage savePackage(String name) {
        return txExec.invoke(() -> {
            AgentPackage agentPackage = new AgentPackage();
            agentPackage.setName(name);
            agentPackage.setAgentName(tool);
            agentPackage.setAgentVersion("1.0");
            agentPackage.setType(AgentPackage.Type.AGENT_FULL);
            agentPackage.setRevision(revisionService.generateRevisionForNewPackage(agentPackage, null));
            agentPackage.setCreateUser(admin);
            agentPackage.setCreateDate(new Date());
            packageDao.persist(agentPackage);
            return agentPackage;
        });
    }

    /**
     * Only the id is set, and the removal calls in the test pass nothing else.
     */
    private static CAgentService service(AgentPackage agentPackage) {
        CAgentService service = new CAgentService();
        service.setId(agentPackage.getId());
        return service;
    }

    private ToolVersionBo version(String name) {
        return toolVersionService.readByNameAndVersion(name, "1.0");
    }

    /**
     * Posts the bytes as the multipart part "fileUpload" and expects 200 for accepted and refused
     * uploads alike; the outcome is in the returned message text.
     */
    private String upload(String fileName, byte[] content) throws Exception {
        return mockMvc.perform(multipart("/services/agentPackageUpload")
                        .file(new MockMultipartFile("fileUpload", fileName, "application/octet-stream", content))
                        .with(services()).with(user(admin)))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
    }

    /** A package of version 1.0 of the tool, with a descriptor, an icon and a file of the tool. */
    private byte[] vai(String name, String osFamily, String capabilities) throws IOException {
        // The descriptor vai.json has name, version 1.0, display name "Tool " plus run, the given
        // OS family, and two variables: PORT, a required NUMBER defaulting to 80, and SECRET, a
        // PASSWORD. capabilities is inserted as raw text, so it must be a JSON array literal such
        // as "[]".
        String descriptor = "{\"name\":\"" + name + "\",\"version\":\"1.0\",\"displayName\":\"Tool " + run + "\","
                + "\"osFamily\":\"" + osFamily + "\",\"architecture\":\"x64\",\"capabilities\":" + capabilities + ","
                + "\"customConfig\":{\"variables\":[{\"id\":\"PORT\",\"title\":\"Port\",\"type\":\"NUMBER\",\"required\":true,"
                + "\"defaultValue\":\"80\"},{\"id\":\"SECRET\",\"title\":\"Secret\",\"type\":\"PASSWORD\"}]}}";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // try-with-resources closes the zip, which finishes the archive before toByteArray reads
        // it.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("vai.json"));
            zip.write(descriptor.getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("icon.png"));
            zip.write(ICON);
            zip.putNextEntry(new ZipEntry("bin/agent.sh"));
            zip.write("#!/bin/sh\n".getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /** Makes the request look as the container maps it through the dispatcher's "/services/*". */
    private static RequestPostProcessor services() {
        return request -> {
            request.setServletPath("/services");
            // The path info is the URI after "/services"; for example, "/services/agentIcon" gives
            // "/agentIcon".
            request.setPathInfo(request.getRequestURI().substring("/services".length()));
            request.setAttribute(RequestDispatcher.INCLUDE_MAPPING,
                    new MockHttpServletMapping("", "/services/*", "dispatcherServlet", MappingMatch.PATH));
            return request;
        };
    }
}

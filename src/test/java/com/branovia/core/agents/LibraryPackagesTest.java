/*
 * Drives the Library's package operations against the database. Each test signs in a newly saved
 * admin, uploads a tool whose descriptor declares a NUMBER variable PORT and a PASSWORD variable
 * SECRET, then works through gwtService and checks the stored rows through AgentPackageService.
 * The run suffix keeps each test's user, tool and file names apart, and packages() narrows the
 * listing to this test's tool. The sign-in is held per thread, so it is cleared after each test
 * and renewed after a MockMvc request.
 */
package com.branovia.core.agents;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.security.test.web.servlet.setup.SecurityMockMvcConfigurers.springSecurity;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.commons.jpa.TransactionalExecutor;
import com.branovia.core.agents.entities.Agent;
import com.branovia.core.agents.services.ToolService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.security.utils.SignInProviderNew;
import com.branovia.core.users.repositories.AppUserRepository;
import com.branovia.dao.AgentPackageDao;
import com.branovia.model.AgentPackageHealthScript;
import com.branovia.model.AgentPackageProperty;
import com.branovia.model.AppUser;
import com.branovia.model.HealthScript;
import com.branovia.model.PolicyRule;
import com.branovia.model.PropertyFile;
import com.branovia.vmanage.server.client.model.CAgentService;
import com.branovia.vmanage.server.client.model.CCustomConfig;
import com.branovia.vmanage.server.client.model.CPropertyFile;
import com.branovia.vmanage.server.client.model.CVAgent;
import com.branovia.vmanage.server.client.model.DeleteElementException;
import com.branovia.vmanage.server.client.model.commons.CProperty;
import com.branovia.vmanage.server.client.service.GwtService;
import com.branovia.vmanage.server.gwtrpc.CConvertor;
import com.branovia.vmanage.server.service.AgentPackageService;
import com.branovia.vmanage.server.shared.Tool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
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
 * Management packages of the library through the first commit's gwtService as the client calls
 * it: saved twice (a package a rule applies is not changed in place) gives two revisions, copied,
 * removed; a property file uploaded before the package is saved, listed with the package, removed.
 */
@SpringBootTest
@ActiveProfiles("test")
class LibraryPackagesTest {

    @Autowired
    private WebApplicationContext context;

    @Autowired
    private AppUserRepository users;

    @Autowired
    private SignInProviderNew signInProvider;

    @Autowired
    private ToolService toolService;

    @Autowired
    private GwtService gwtService;

    @Autowired
    private AgentPackageService packageService;

    @Autowired
    private AgentPackageDao packageDao;

    @Autowired
    private TransactionalExecutor txExec;

    @Autowired
    private EntityManager entityManager;

    private MockMvc mockMvc;

    /**
     * JUnit makes a new instance for each test, so each test gets its own eight random characters.
     */
    private final String run = UUID.randomUUID().toString().substring(0, 8);

    /**
     * Its name names the uploaded archive and filters packages(); the health script below refers
     * to it too.
     */
    private final Agent agent = new Agent("tool-" + run, "1.0");

    private AppUser admin;

    @BeforeEach
    void signInAndUploadATool() throws Exception {
        mockMvc = MockMvcBuilders.webAppContextSetup(context).apply(springSecurity()).build();
        admin = new AppUser();
        admin.setUsername("packages-" + run);
        admin.setFirstName("Pat");
        admin.setLastName("Ackage");
        admin.setAdmin(true);
        admin.setEnabled(true);
        // The entity that save returns is used from here on, by the sign-in and by the requests
        // below.
        admin = users.save(admin);
        signInProvider.signIn(admin);
        // The archive is named after the tool with a .vai ending; vai() builds its content.
        toolService.createOrAdd(agent.getName() + ".vai", new ByteArrayInputStream(vai()));
    }

    @AfterEach
    void signOut() {
        // Without this the sign-in could carry over to the next test run on the same thread.
        SecurityContextHolder.clearContext();
    }

    @Test
    void aPackageSavedTwiceGivesTwoRevisionsAndIsCopiedAndRemoved() throws Exception {
        // The new package has no id, so this save creates it as revision 0.1.
        gwtService.saveAgentPackage(Collections.singletonList(newPackage("8080", "s3cret")));
        CAgentService first = packages().get(0);
        assertThat(first.getRevision()).isEqualTo("0.1");
        // The client receives the masked form CConvertor.getPasswordMock gives for the password,
        // never the password itself.
        assertThat(first.getProperties().get("SECRET").getValue()).isEqualTo(CConvertor.getPasswordMock("s3cret"));

        // not applied by a rule: saved again in place
        first.getProperties().get("PORT").setValue("8081");
        // No rule applies the package, so the same single id comes back: it was updated, not
        // copied.
        gwtService.saveAgentPackage(Collections.singletonList(first));
        assertThat(packages()).extracting(CAgentService::getId).containsExactly(first.getId());

        // applied by a rule: saved again as the next revision, the stored password kept
        txExec.execute(() -> {
            // A rule that only points at the package is enough to make the next save create a
            // revision; it is committed in its own transaction before that save.
            PolicyRule rule = new PolicyRule();
            rule.setAgentPackage(packageDao.get(first.getId()));
            entityManager.persist(rule);
        });
        // Read again so the form matches the package as stored after the in-place save.
        CAgentService again = packages().get(0);
        again.getProperties().get("PORT").setValue("8082");
        gwtService.saveAgentPackage(Collections.singletonList(again));
        // The first revision stays untouched and the change goes into 0.2; the string sort puts
        // "0.1" before "0.2".
        assertThat(packages()).extracting(CAgentService::getRevision).containsExactly("0.1", "0.2");
        CAgentService second = packages().get(1);
        assertThat(second.getId()).isNotEqualTo(first.getId());
        assertThat(value(second, "PORT")).isEqualTo("8082");
        // The form sent back the masked SECRET, yet the new revision stores the first revision's
        // value, and that value is not the plain text.
        assertThat(value(second, "SECRET")).isEqualTo(value(first, "SECRET")).isNotEqualTo("s3cret");

        // The copy takes the next revision, 0.3, and keeps the stored password of the revision it
        // was copied from.
        gwtService.copyAgentServices(Collections.singletonList(second.getId()));
        CAgentService copied = packages().get(2);
        assertThat(copied.getRevision()).isEqualTo("0.3");
        assertThat(value(copied, "SECRET")).isEqualTo(value(second, "SECRET"));

        // Removing the unused copy succeeds; removing the first revision throws, as the rule
        // persisted above still points at it.
        gwtService.removeAgentPackages(new CAgentService[] {copied});
        assertThat(packages()).extracting(CAgentService::getRevision).containsExactly("0.1", "0.2");
        assertThatThrownBy(() -> gwtService.removeAgentPackages(new CAgentService[] {first}))
                .isInstanceOf(DeleteElementException.class);
    }

    @Test
    void aPackageChangedInPlaceDropsATakenOffPropertyAndKeepsItsStoredPassword() throws Exception {
        gwtService.saveAgentPackage(Collections.singletonList(newPackage("8080", "s3cret")));
        CAgentService saved = packages().get(0);
        String secret = value(saved, "SECRET");
        // Taking a key out of the form's map must delete the stored property, not just leave it
        // unchanged.
        saved.getProperties().remove("PORT");
        gwtService.saveAgentPackage(Collections.singletonList(saved));
        assertThat(packageService.getProperties(saved.getId())).extracting(AgentPackageProperty::getKey)
                .containsExactly("SECRET");

        // a health script added to it, as the REST API adds one
        HealthScript script = txExec.invoke(() -> {
            // The script is made for this test's tool and admin, and committed before it is
            // attached.
            HealthScript check = new HealthScript();
            check.setName("check-" + run);
            check.setFileName("check.sh");
            check.setContent("true");
            check.setAgent(agent);
            check.setUser(admin);
            check.setUpdateDate(new Date());
            entityManager.persist(check);
            return check;
        });
        AgentPackageHealthScript attachment = new AgentPackageHealthScript();
        attachment.setHealthTestScript(script);
        attachment.setHealthTestScriptInterval(60);
        // The script is attached through AgentPackageService directly, not through gwtService.
        packageService.addHealthScript(packageDao.get(saved.getId()), attachment);
        // Still one package with the same id: attaching a script does not make a new revision.
        assertThat(packages()).extracting(CAgentService::getId).containsExactly(saved.getId());
        // The stored password is unchanged by the in-place save and the attachment.
        assertThat(value(saved, "SECRET")).isEqualTo(secret);
    }

    @Test
    void aPropertyFileIsUploadedListedAndRemoved() throws Exception {
        String uuid = UUID.randomUUID().toString();
        // The part must be named fileUpload, and uuid is the key that finds the upload before any
        // package exists. services() shapes the paths as the container would, user(admin) signs in
        // this request only, and csrf() adds the token a POST needs.
        String answer = mockMvc.perform(multipart("/services/fileUpload")
                        .file(new MockMultipartFile("fileUpload", "app-" + run + ".properties", "text/plain",
                                "port=8080\n".getBytes(StandardCharsets.UTF_8)))
                        .param("uuid", uuid)
                        .with(services()).with(user(admin)).with(csrf()))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        // The body is the localized text of the gwtrpc_ok message.
        assertThat(answer).isEqualTo(Messages.message("gwtrpc_ok"));
        signInProvider.signIn(admin); // a request of the MockMvc clears the thread's sign-in
        // With no package id, files are looked up by the upload key alone, which finds the one
        // just uploaded.
        List<CPropertyFile> uploaded = gwtService.getPropertyFiles(null, uuid);
        assertThat(uploaded).extracting(CPropertyFile::getName).containsExactly("app-" + run + ".properties");

        CAgentService form = newPackage("8080", "s3cret");
        // The form's upload key must be the one the file was uploaded under, so the save finds it.
        form.setUuid(uuid);
        // Marks the uploaded file, by its id, to run with the package.
        form.setRunFiles(new Long[] {uploaded.get(0).getId()});
        gwtService.saveAgentPackage(Collections.singletonList(form));
        Long saved = packages().get(0).getId();
        // Once the package is saved, its files are found by its id, with no upload key.
        List<CPropertyFile> listed = gwtService.getPropertyFiles(saved, null);
        // The stored content is exactly what was uploaded, trailing newline included.
        assertThat(packageService.getPropertyFiles(saved)).extracting(PropertyFile::getContent).containsExactly("port=8080\n");
        // The run mark set through setRunFiles comes back on the listed file.
        assertThat(listed.get(0).isRun()).isTrue();

        gwtService.removePropertyFile(listed.get(0).getId());
        // Removing the one file leaves the package with no property files.
        assertThat(gwtService.getPropertyFiles(saved, null)).isEmpty();
    }

    /** A new package of the tool as the Library's form sends it. */
    private CAgentService newPackage(String port, String secret) {
        CVAgent tool = new CVAgent();
        // The tool is given by name and version, matching the archive uploaded before each test.
        tool.setTool(new Tool(agent.getName(), agent.getVersion()));
        CAgentService agentPackage = new CAgentService();
        agentPackage.setName("web");
        agentPackage.setAgent(tool);
        agentPackage.setType(CAgentService.Type.AGENT_FULL);
        agentPackage.setUuid(UUID.randomUUID().toString()); // the form's uploads key, with no file marked to run
        Map<String, CProperty> properties = new HashMap<>();
        properties.put("PORT", new CProperty(port, false, CCustomConfig.CVariableType.NUMBER));
        properties.put("SECRET", new CProperty(secret, false, CCustomConfig.CVariableType.PASSWORD));
        agentPackage.setProperties(properties);
        return agentPackage;
    }

    /** The Library's packages of the tool, by revision. */
    private List<CAgentService> packages() {
        // Packages of other tests stay in the shared database, so only this tool's are kept.
        // Revisions are compared as strings, which holds while they stay single-digit: "0.10"
        // would sort before "0.2".
        return gwtService.getAgentPackages().stream().filter(p -> p.getAgent().getName().equals(agent.getName()))
                .sorted(Comparator.comparing(CAgentService::getRevision)).collect(Collectors.toList());
    }

    private String value(CAgentService agentPackage, String key) {
        // Reads the stored value, not the form's, so for SECRET it gives what was saved rather
        // than the mask; orElseThrow fails the test when the key is absent.
        return packageService.getProperties(agentPackage.getId()).stream().filter(p -> p.getKey().equals(key))
                .findFirst().orElseThrow().getValue();
    }

    private byte[] vai() throws Exception {
        // The descriptor declares the same two variables with the same types that newPackage fills
        // in.
        String descriptor = "{\"name\":\"" + agent.getName() + "\",\"version\":\"1.0\",\"osFamily\":\"LINUX\","
                + "\"customConfig\":{\"variables\":[{\"id\":\"PORT\",\"type\":\"NUMBER\"},{\"id\":\"SECRET\",\"type\":\"PASSWORD\"}]}}";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the zip before toByteArray writes its end records; without it the bytes would
        // not form a complete archive.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("vai.json"));
            zip.write(descriptor.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /** Makes the request look as the container maps it through the dispatcher's "/services/*". */
    private static RequestPostProcessor services() {
        return request -> {
            request.setServletPath("/services");
            // For the URI "/services/fileUpload" the path info becomes "/fileUpload".
            request.setPathInfo(request.getRequestURI().substring("/services".length()));
            request.setAttribute(RequestDispatcher.INCLUDE_MAPPING,
                    new MockHttpServletMapping("", "/services/*", "dispatcherServlet", MappingMatch.PATH));
            return request;
        };
    }
}

/*
 * Spring Boot integration test that drives discovery sources of five kinds through
 * DiscoverySourceGwtServiceImpl, and vCenter resources through the REST API. Before the context is
 * built, startStandIns starts the VCenterStandIn, AmazonEc2StandIn, AzureStandIn and WsusStandIn
 * servers and a CorpDirectory, then registers their endpoints as properties so the application
 * connects to them; stopStandIns stops them once all tests are done. Each test runs as a freshly
 * saved admin whose name carries the per-instance run suffix, and it removes the sources it
 * creates. The vCenter monitoring test edits the temporary inventory file in place and polls with
 * await until the application's discovery reflects the change.
 */
package com.branovia.management.discovery;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;

import com.branovia.vmanage.server.gwtrpc.CorpDirectory;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.security.utils.SignInProviderNew;
import com.branovia.core.users.repositories.AppUserRepository;
import com.branovia.management.discovery.gwt.entities.CActiveDirectoryDiscoverySource;
import com.branovia.management.discovery.gwt.entities.CAmazonDiscoverySource;
import com.branovia.management.discovery.gwt.entities.CAzureResourceManagementDiscoverySource;
import com.branovia.management.discovery.gwt.entities.CDiscoverySource;
import com.branovia.management.discovery.gwt.entities.CTagsImportStrategy;
import com.branovia.management.discovery.gwt.entities.CVCenterDiscoverySource;
import com.branovia.management.discovery.gwt.entities.CWsusDiscoverySource;
import com.branovia.management.discovery.services.DiscoverySourceService;
import com.branovia.management.discovery.standin.AmazonEc2StandIn;
import com.branovia.management.discovery.standin.AzureStandIn;
import com.branovia.management.discovery.standin.VCenterStandIn;
import com.branovia.management.discovery.standin.WsusStandIn;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.model.AppUser;
import com.branovia.model.DiscoverySource;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.ConnectionStatus;
import com.branovia.model.shared.DiscoverySourceType;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.signin.RestApi;
import com.branovia.vmanage.server.gwtrpc.DiscoverySourceGwtServiceImpl;
import com.branovia.vmanage.server.service.VmService;
import com.branovia.vmanage.server.vim.impl.IpUpdateTimerTask;
import com.branovia.worker.drivers.vsphere.client.VSphereClient;
import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.vim25.mo.VirtualMachine;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.context.WebApplicationContext;

/**
 * Discovery sources of each kind through the settings' RPC service, against the stand-ins of
 * their hosts (stubs/) and an in-process directory: created, read, tested (a wrong secret and an
 * unreachable host fail with the service's message) and deleted; an active vCenter source turns
 * the stand-in's machines into servers and loses the one removed from its inventory file. vCenter
 * resources of the REST API too.
 */
@SpringBootTest
@ActiveProfiles("test")
@Tag("own-context")
class DiscoverySourcesTest {

    /**
     * Credentials for every vCenter source here: testConnection with them succeeds against the
     * VCenterStandIn, while the same user with "wrong" fails with the ds.err.vcenter.login
     * message.
     */
    private static final String VCENTER_USER = "administrator@vsphere.local";
    private static final String VCENTER_PASSWORD = "stand-in-password";

    /**
     * Temporary copy of stubs/vcenter-inventory.json that VCenterStandIn is started with; the
     * monitoring test rewrites this copy, so the file under stubs/ is left untouched.
     */
    private static Path inventory;
    /**
     * These are static because the static startStandIns and stopStandIns methods set and stop
     * them, once per test class and before any test instance exists.
     */
    private static VCenterStandIn vCenter;
    private static AmazonEc2StandIn ec2;
    private static AzureStandIn azure;
    private static WsusStandIn wsus;
    private static CorpDirectory directory;

    @Autowired
    private DiscoverySourceGwtServiceImpl gwtService;
    @Autowired
    private DiscoverySourceService discoverySourceService;
    @Autowired
    private VmService vmService;
    @Autowired
    private SignInProviderNew signInProvider;
    @Autowired
    private AppUserRepository users;
    @Autowired
    private SecureStringService secureStringService;
    @Autowired
    private WebApplicationContext context;

    /**
     * First eight characters of a random UUID, for example "3f2a9c1b", appended to user, key and
     * source names; JUnit's default lifecycle creates a new instance per test, so each test gets
     * its own suffix and no name clashes with a previous run's leftovers.
     */
    private final String run = UUID.randomUUID().toString().substring(0, 8);

    /**
     * Spring calls this before it creates the application context, so the servers must already be
     * running when their endpoints are registered below.
     */
    @DynamicPropertySource
    static void startStandIns(DynamicPropertyRegistry registry) throws Exception {
        inventory = Files.createTempFile("vcenter-inventory", ".json");
        // REPLACE_EXISTING is needed because createTempFile has already created the empty file,
        // and Files.copy would otherwise fail with FileAlreadyExistsException.
        Files.copy(Paths.get("stubs/vcenter-inventory.json"), inventory, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        vCenter = VCenterStandIn.start(inventory, 0);
        ec2 = AmazonEc2StandIn.start(Paths.get("stubs/aws-accounts.json"), 0);
        azure = AzureStandIn.start(Paths.get("stubs/azure-tenants.json"), 0);
        wsus = WsusStandIn.start(0);
        directory = CorpDirectory.start();
        registry.add("branovia.vc-sleep-time-millis-for-success", () -> "500");
        // Method references act as suppliers, so Spring reads each endpoint from the started
        // server when it resolves the property; the Azure login and management endpoints both
        // point at the single AzureStandIn.
        registry.add("branovia.discovery.aws-ec2-endpoint", ec2::getEndpoint);
        registry.add("branovia.discovery.azure-login-endpoint", azure::getEndpoint);
        registry.add("branovia.discovery.azure-management-endpoint", azure::getEndpoint);
    }

    @AfterAll
    static void stopStandIns() throws Exception {
        vCenter.stop();
        ec2.stop();
        azure.stop();
        wsus.stop();
        directory.stop();
        // Removed after vCenter.stop(), once nothing reads the inventory any more.
        Files.deleteIfExists(inventory);
    }

    /**
     * The username "discovery-" + run and key "k3y-" + run passed to RestApi.allowApi are the same
     * values the REST test later passes to new RestApi.
     */
    @BeforeEach
    void signInAsAdministrator() {
        AppUser admin = new AppUser();
        admin.setUsername("discovery-" + run);
        admin.setAdmin(true);
        admin.setEnabled(true);
        signInProvider.signIn(users.save(RestApi.allowApi(admin, secureStringService, "k3y-" + run)));
    }

    /**
     * Clears the signed-in admin so that it does not carry over on this thread into the next test.
     */
    @AfterEach
    void signOut() {
        SecurityContextHolder.clearContext();
    }

    @Test
    void vCenterSourceIsCreatedReadTestedDeactivatedAndDeleted() throws Exception {
        CVCenterDiscoverySource source = vCenterSource("vc-" + run, VCENTER_PASSWORD);
        // The unsaved source is tested before createOrUpdate stores it; createOrUpdate's result is
        // not used, so idOf finds the id by listing all sources and matching the name.
        gwtService.testConnection(source);
        gwtService.createOrUpdate(source);
        Long id = idOf("vc-" + run);
        try {
            CVCenterDiscoverySource read = gwtService.readVCenterById(id);
            assertThat(read.getHost()).isEqualTo(vCenter.getHost());
            assertThat(read.getUserName()).isEqualTo(VCENTER_USER);
            // A read never returns the stored password.
            assertThat(read.getPassword()).isNull();
            // The id overload has to use the stored credentials, so it passes only if the password
            // was kept even though the read hides it.
            gwtService.testConnection(id);

            assertThatThrownBy(() -> gwtService.testConnection(vCenterSource("vc-" + run, "wrong")))
                    .isInstanceOf(IllegalArgumentException.class)
                    .hasMessage(Messages.message("ds.err.vcenter.login", vCenter.getHost()));
            CVCenterDiscoverySource unreachable = vCenterSource("vc-" + run, VCENTER_PASSWORD);
            // freePort gives a port whose socket is already closed, so nothing listens there and
            // the connection attempt fails.
            unreachable.setHost("127.0.0.1:" + freePort());
            assertThatThrownBy(() -> gwtService.testConnection(unreachable))
                    .isInstanceOf(IllegalArgumentException.class)
                    .hasMessageStartingWith(Messages.message("ds.err.vcenter.connection", unreachable.getHost(), "").trim());

            gwtService.deactivate("vc-" + run);
            assertThat(listed("vc-" + run).getConnectionStatus()).isEqualTo(ConnectionStatus.DEACTIVATED);
            gwtService.activate("vc-" + run);
            // The check is only "not DEACTIVATED", because after activation the status may not yet
            // have reached OK.
            assertThat(listed("vc-" + run).getConnectionStatus()).isNotEqualTo(ConnectionStatus.DEACTIVATED);
            assertThat(gwtService.countByType(DiscoverySourceType.VSPHERE)).isPositive();
        } finally {
            gwtService.delete("vc-" + run);
        }
        assertThat(gwtService.readAll()).extracting(CDiscoverySource::getName).doesNotContain("vc-" + run);
    }

    @Test
    void amazonSourceIsCreatedReadTestedAndDeleted() {
        CAmazonDiscoverySource source = new CAmazonDiscoverySource();
        source.setName("aws-" + run);
        source.setAccessKey("AKIASTANDIN000000001");
        source.setSecretKey("stand-in-secret-key-0000000000000000001");
        // With SPECIFIC, the tag list must come back unchanged and in the same order, as checked
        // on the read below.
        source.setTagsImportStrategy(CTagsImportStrategy.SPECIFIC);
        source.setSpecificTagsToImport(Arrays.asList("env", "owner"));
        gwtService.testConnection(source);
        gwtService.createOrUpdate(source);
        Long id = idOf("aws-" + run);

        CAmazonDiscoverySource read = gwtService.readAmazonById(id);
        assertThat(read.getAccessKey()).isEqualTo("AKIASTANDIN000000001");
        assertThat(read.getTagsImportStrategy()).isEqualTo(CTagsImportStrategy.SPECIFIC);
        assertThat(read.getSpecificTagsToImport()).containsExactly("env", "owner");
        gwtService.testConnection(id);

        // The same object is reused with only the secret changed, so the failure can be due to the
        // secret alone; the stored source keeps the right secret.
        source.setSecretKey("wrong-secret");
        assertThatThrownBy(() -> gwtService.testConnection(source))
                .isInstanceOf(IllegalArgumentException.class)
                .hasMessageStartingWith(Messages.message("ds.err.amazon.auth", "AKIASTANDIN000000001", "").trim());

        gwtService.delete("aws-" + run);
        // After deletion, readById returns null rather than throwing.
        assertThat(discoverySourceService.readById(id)).isNull();
    }

    @Test
    void azureSourceIsCreatedReadTestedAndDeleted() {
        CAzureResourceManagementDiscoverySource source = new CAzureResourceManagementDiscoverySource();
        source.setName("arm-" + run);
        source.setTenantId("11111111-2222-3333-4444-555555555555");
        source.setSubscriptionId("99999999-8888-7777-6666-555555555555");
        source.setClientId("aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee");
        source.setClientSecret("stand-in-client-secret");
        gwtService.testConnection(source);
        gwtService.createOrUpdate(source);
        Long id = idOf("arm-" + run);

        CAzureResourceManagementDiscoverySource read = gwtService.readAzureResourceManagementById(id);
        assertThat(read.getSubscriptionId()).isEqualTo("99999999-8888-7777-6666-555555555555");
        // Like the vCenter password, the client secret is not returned on a read.
        assertThat(read.getClientSecret()).isNull();
        gwtService.testConnection(id);

        source.setClientSecret("wrong-secret");
        assertThatThrownBy(() -> gwtService.testConnection(source))
                .isInstanceOf(IllegalArgumentException.class)
                .hasMessageStartingWith(Messages.message("ds.err.arm.auth", source.getClientId(), "").trim());

        gwtService.delete("arm-" + run);
        assertThat(discoverySourceService.readById(id)).isNull();
    }

    @Test
    void activeDirectorySourceIsCreatedReadTestedAndDeleted() throws Exception {
        CActiveDirectoryDiscoverySource source = new CActiveDirectoryDiscoverySource();
        source.setName("ad-" + run);
        source.setHost("127.0.0.1");
        source.setPort(directory.getPort());
        source.setDomain("corp.local");
        // CorpDirectory.SERVICE is the account name, and "service-pw" is the password that
        // testConnection is expected to accept.
        source.setUserName(CorpDirectory.SERVICE);
        source.setPassword("service-pw");
        source.setSsl(false);
        source.setSslTrustAll(false);
        source.setQuery("(objectClass=person)");
        gwtService.testConnection(source);
        gwtService.createOrUpdate(source);
        Long id = idOf("ad-" + run);

        CActiveDirectoryDiscoverySource read = gwtService.readActiveDirectoryById(id);
        assertThat(read.getHost()).isEqualTo("127.0.0.1");
        assertThat(read.getPort()).isEqualTo(directory.getPort());
        assertThat(read.getDomain()).isEqualTo("corp.local");
        assertThat(read.getQuery()).isEqualTo("(objectClass=person)");
        gwtService.testConnection(id);

        source.setPassword("wrong");
        // Only the exception type is checked here, not the message.
        assertThatThrownBy(() -> gwtService.testConnection(source)).isInstanceOf(IllegalArgumentException.class);
        // The correct password is restored first, so that the closed port is the only fault in the
        // next attempt.
        source.setPassword("service-pw");
        source.setPort(freePort());
        assertThatThrownBy(() -> gwtService.testConnection(source)).isInstanceOf(IllegalArgumentException.class);

        gwtService.delete("ad-" + run);
        assertThat(discoverySourceService.readById(id)).isNull();
    }

    @Test
    void wsusSourceIsCreatedReadTestedAndDeletedAndANameIsTakenOnce() throws Exception {
        CWsusDiscoverySource source = new CWsusDiscoverySource();
        source.setName("wsus-" + run);
        source.setHost(wsus.getHost());
        gwtService.testConnection(source);
        gwtService.createOrUpdate(source);
        Long id = idOf("wsus-" + run);
        try {
            assertThat(gwtService.readWsusServerById(id).getHost()).isEqualTo(wsus.getHost());
            gwtService.testConnection(id);

            // No name is set on this source; only the host is used for the connection test.
            CWsusDiscoverySource unreachable = new CWsusDiscoverySource();
            unreachable.setHost("127.0.0.1:" + freePort());
            assertThatThrownBy(() -> gwtService.testConnection(unreachable))
                    .isInstanceOf(IllegalArgumentException.class)
                    .hasMessageStartingWith(Messages.message("ds.err.wsus.connection", unreachable.getHost(), "").trim());

            // A source of another type that reuses the WSUS source's name is refused with
            // ds.all.err.name.exists, so names are unique across types.
            CAmazonDiscoverySource sameName = new CAmazonDiscoverySource();
            sameName.setName("wsus-" + run);
            sameName.setAccessKey("AKIASTANDIN000000001");
            sameName.setSecretKey("stand-in-secret-key-0000000000000000001");
            sameName.setTagsImportStrategy(CTagsImportStrategy.NONE);
            assertThatThrownBy(() -> gwtService.createOrUpdate(sameName))
                    .isInstanceOf(IllegalArgumentException.class)
                    .hasMessage(Messages.message("ds.all.err.name.exists", "wsus-" + run));
        } finally {
            gwtService.delete("wsus-" + run);
        }
        assertThat(discoverySourceService.readById(id)).isNull();
    }

    @Test
    void anActiveVCenterSourceTurnsItsMachinesIntoServersAndDropsARemovedOne() throws Exception {
        // Created without a prior testConnection; the source is read back as the model
        // DiscoverySource that VmService takes.
        gwtService.createOrUpdate(vCenterSource("lab-" + run, VCENTER_PASSWORD));
        DiscoverySource source = discoverySourceService.readById(idOf("lab-" + run));
        try {
            // As the assertions use it, with an empty list this yields the servers linked to the
            // source, so its size follows what discovery has imported.
            Supplier<List<EndpointServer>> servers = () -> vmService.findVmsRemovedFromDiscoverySources(source, Collections.emptyList());
            // The inventory copy holds three machines, so the loop waits until all three have
            // become servers.
            await(() -> servers.get().size() == 3);
            EndpointServer web = servers.get().stream().filter(s -> "web-01".equals(s.getName())).findFirst().orElseThrow();
            assertThat(web.getInstanceUuid()).isEqualTo("50a1b2c3-0000-4000-8000-000000000101");
            assertThat(web.getPowerState()).isEqualTo(EndpointServerPowerState.ON);
            assertThat(web.getIps()).containsExactly("192.0.2.11");
            // an IP refresh that cannot reach the vCenter, with no fallback IP, keeps the IPs
            new JdbcTemplate(context.getBean("rwDataSource", DataSource.class))
                    .update("update endpointserver set coreserverid = ? where id = ?", "core-" + run, web.getId());
            // IpUpdateTimerTask runs synchronously on this thread, with a client whose
            // findVmByUuid always throws RemoteException and with the "core-" + run value just
            // written to the server's coreserverid.
            new IpUpdateTimerTask(new VSphereClient(null, "unreachable", null) {
                @Override
                public VirtualMachine findVmByUuid(String uuid, boolean instanceUuid) throws RemoteException {
                    throw new RemoteException("unreachable");
                }

                @Override
                public String toString() {
                    return "unreachable";
                }
            }, "core-" + run, null).run();
            assertThat(vmService.getVm(web.getId()).getIps()).containsExactly("192.0.2.11");
            // These values come from the web snapshot taken before the refresh, not from a new
            // read.
            assertThat(web.getDataCenterName()).isEqualTo("Lab");
            assertThat(web.getClusterName()).isEqualTo("Cluster-A");
            // The loop waits for a completed successful check of the source before the inventory
            // is changed.
            await(() -> listed("lab-" + run).getConnectionStatus() == ConnectionStatus.OK);

            String json = new String(Files.readAllBytes(inventory), StandardCharsets.UTF_8);
            // The vm-102 entry is cut out as text, from the start of its four-space-indented
            // object to the start of vm-103's, so the file must keep that layout and place vm-102
            // directly before vm-103; otherwise indexOf returns -1 and substring throws.
            int start = json.indexOf("    {\n      \"id\": \"vm-102\"");
            int end = json.indexOf("    {\n      \"id\": \"vm-103\"");
            Files.write(inventory, (json.substring(0, start) + json.substring(end)).getBytes(StandardCharsets.UTF_8));

            // Discovery must drop the removed machine, which leaves two servers.
            await(() -> servers.get().size() == 2);
            assertThat(servers.get().stream().map(EndpointServer::getName).collect(Collectors.toList()))
                    .containsExactlyInAnyOrder("web-01", "build-01");
        } finally {
            gwtService.delete("lab-" + run);
        }
    }

    @Test
    void theRestApiAddsListsReadsAndDeletesAVCenterResource() throws Exception {
        // Authenticates with the username and key that signInAsAdministrator registered for this
        // test's run.
        RestApi api = new RestApi(context, "discovery-" + run, "k3y-" + run);
        // The JSON is built by plain concatenation, which only works because none of these values
        // contain quotes or backslashes.
        String resource = "{\"sourceName\":\"rest-" + run + "\",\"serverName\":\"" + vCenter.getHost() + "\",\"username\":\""
                + VCENTER_USER + "\",\"password\":\"" + VCENTER_PASSWORD + "\"}";
        // Creation must answer 201, and the returned "url" field is used for both the read and the
        // delete.
        String url = api.json(POST, "/discovery-resources", resource, 201).get("url").asText();
        try {
            JsonNode listed = api.json(GET, "/discovery-resources", null, 200);
            assertThat(listed.findValuesAsText("sourceName")).contains("rest-" + run);
            JsonNode read = api.json(GET, url, null, 200);
            assertThat(read.get("serverName").asText()).isEqualTo(vCenter.getHost());
            assertThat(read.get("username").asText()).isEqualTo(VCENTER_USER);
            assertThat(read.get("type").asText()).isEqualTo("VSPHERE");
            // The password field is present in the JSON but null.
            assertThat(read.get("password").isNull()).isTrue();
            assertThat(gwtService.readVCenterById(idOf("rest-" + run)).getHost()).isEqualTo(vCenter.getHost());

            // the same vCenter and user a second time, and a resource without a password, are refused
            assertThatThrownBy(() -> api.call(POST, "/discovery-resources", resource.replace("rest-", "again-"), 500))
                    .hasRootCauseInstanceOf(IllegalArgumentException.class);
            // Replacing the password with an empty string leaves "password":"" in the JSON; the
            // name also changes, so this is not a duplicate.
            assertThatThrownBy(() -> api.call(POST, "/discovery-resources", resource.replace("rest-", "bare-")
                    .replace(VCENTER_PASSWORD, ""), 500)).hasRootCauseInstanceOf(IllegalArgumentException.class);
        } finally {
            // Deletes through the resource URL and expects 200; this runs even when an assertion
            // above fails.
            api.call(DELETE, url, null, 200);
        }
        assertThat(gwtService.readAll()).extracting(CDiscoverySource::getName).doesNotContain("rest-" + run);
    }

    /**
     * Builds an unsaved vCenter source aimed at the VCenterStandIn host, with VCENTER_USER and the
     * given password.
     */
    private static CVCenterDiscoverySource vCenterSource(String name, String password) {
        CVCenterDiscoverySource source = new CVCenterDiscoverySource();
        source.setName(name);
        source.setHost(vCenter.getHost());
        source.setUserName(VCENTER_USER);
        source.setPassword(password);
        return source;
    }

    private CDiscoverySource listed(String name) {
        // Finds the source by exact name among all sources; if none matches, orElseThrow fails
        // with NoSuchElementException.
        return gwtService.readAll().stream().filter(s -> name.equals(s.getName())).findFirst().orElseThrow();
    }

    private Long idOf(String name) {
        return listed(name).getId();
    }

    /**
     * Binds to port 0 to get a port from the operating system, then closes the socket on return,
     * so the port is free but unused; another process could take it in the meantime.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Checks the condition first, then every 250 ms; once 30 seconds have passed without success,
     * the assertion fails with "waited 30 s for the monitoring". A condition that is already true
     * returns at once without sleeping.
     */
    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertThat(System.currentTimeMillis()).as("waited 30 s for the monitoring").isLessThan(deadline);
            Thread.sleep(250);
        }
    }
}

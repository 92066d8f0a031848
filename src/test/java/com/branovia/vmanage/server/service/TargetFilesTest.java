package com.branovia.vmanage.server.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.commons.jpa.TransactionalExecutor;
import com.branovia.core.security.utils.UserLoginTemplate;
import com.branovia.es.standin.MachineDisks;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.model.AppUser;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.FilesStatus;
import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.model.shared.RefreshEventType;
import com.branovia.model.shared.VLinkState;
import com.branovia.model.shared.VLinkStatus;
import com.branovia.service.ModelChangeListener;
import com.branovia.signin.RestApi;
import com.branovia.vmanage.server.client.model.CFile;
import com.branovia.vmanage.server.client.model.CFiles;
import com.branovia.vmanage.server.client.service.GwtService;
import com.branovia.vmanage.server.shared.CFileDownloadUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * Files and logs of a server's connector, asked for through gwtService and the REST API, fetched
 * through the execution server stand-in from the server's disk folder and downloaded from
 * services/cFileDownload.
 */
@SpringBootTest
@ActiveProfiles("test")
class TargetFilesTest {

    /**
     * Upper bound for each waitFor call, which checks its condition every 200 ms.
     */
    private static final long WAIT_MILLIS = 30_000;

    @Autowired
    private TargetFilesService targetFilesService;

    @Autowired
    private GwtService gwtService;

    @Autowired
    private SecureStringService secureStringService;

    @Autowired
    private VmService vmService;

    @Autowired
    private MachineDisks machineDisks;

    @Autowired
    private UserLoginTemplate userLoginTemplate;

    @Autowired
    private TransactionalExecutor txExec;

    @Autowired
    private WebApplicationContext context;

    @PersistenceContext
    private EntityManager em;

    /**
     * Filled by the listener registered in setUp and read by the test thread inside waitFor, hence
     * a thread-safe list.
     */
    private final List<RefreshEventType> events = new CopyOnWriteArrayList<>();

    /**
     * A random bean name, so each test registers and destroys its own listener singleton without
     * clashing with another one.
     */
    private final String listenerName = "filesTestListener-" + UUID.randomUUID();

    private AppUser admin;

    private EndpointServer server;

    private Path connectorFolder;

    private MockMvc mockMvc;

    private RestApi api;

    @BeforeEach
    void setUp() throws Exception {
        // Unique user name for each test; the API key is built from it the same way for the stored
        // user and for the RestApi client.
        String name = "files-" + UUID.randomUUID();
        admin = txExec.invoke(() -> {
            AppUser user = new AppUser();
            user.setUsername(name);
            user.setAdmin(true);
            user.setEnabled(true);
            // What gets persisted is the entity allowApi returns for the user and key; the same
            // key is handed to the client below.
            em.persist(RestApi.allowApi(user, secureStringService, "k3y-" + name));
            return user;
        });
        api = new RestApi(context, name, "k3y-" + name);
        server = addServerWithConnector();
        connectorFolder = machineDisks.getDisks().toPath().resolve(server.getObjectDescription()).resolve("connector");
        // Three files at three depths: a top-level file, logs/b.log and logs/old/a.log; the random
        // contents make each run's files distinct.
        write("connector.log", "connector started\n");
        write("logs/b.log", "b " + UUID.randomUUID());
        write("logs/old/a.log", "a " + UUID.randomUUID());
        ((ConfigurableApplicationContext) context).getBeanFactory().registerSingleton(listenerName, new ModelChangeListener() {
            @Override
            public void onModelChange(RefreshEventType refreshEventType, int priority) {
                events.add(refreshEventType);
            }

            @Override
            public void onModelChange(RefreshEventDetails refreshEventDetails, int priority) {
            }
        });
        mockMvc = MockMvcBuilders.webAppContextSetup(context).build();
    }

    @AfterEach
    void tearDown() throws IOException {
        ((DefaultListableBeanFactory) ((ConfigurableApplicationContext) context).getBeanFactory()).destroySingleton(listenerName);
        // Deletes the server's whole folder, one level above connector.
        FileUtils.deleteDirectory(connectorFolder.getParent().toFile());
    }

    @Test
    void theConnectorFilesAreListedThenAFileAndAFolderAreFetchedAndDownloaded() throws Exception {
        asAdmin(() -> gwtService.queryFiles(server.getId(), null, null));
        assertThat(asAdmin(() -> gwtService.getLogFilesStatus(server.getId()))).isEqualTo(FilesStatus.LOADING);
        waitFor(() -> FilesStatus.LOADED.equals(asAdmin(() -> gwtService.getLogFilesStatus(server.getId()))));

        CFiles files = asAdmin(() -> gwtService.getFiles(server.getId(), null, null));
        assertThat(files.getFiles()).extracting(CFile::getName).containsExactly("connector.log", "logs");
        CFile logs = files.getFiles().get(1);
        assertThat(logs.isFolder()).isTrue();
        assertThat(logs.getChildren()).extracting(CFile::getName).containsExactly("old", "b.log");
        assertThat(files.getFiles().get(0).getSize()).isEqualTo(Files.size(connectorFolder.resolve("connector.log")));
        // A listed file that has not been fetched has status NONE; after queryFile the b.log entry
        // reads LOADED.
        assertThat(files.getFiles().get(0).getStatus()).isEqualTo(FilesStatus.NONE);

        // one file, downloaded with the same bytes
        asAdmin(() -> gwtService.queryFile(server.getId(), null, null, new String[] {"logs", "b.log"}, false));
        // Waits on the service's store of retrieved files, so the download below finds the file
        // ready.
        waitFor(() -> targetFilesService.getRetrievedAgentFileIfAvailable(server, null, new String[] {"logs", "b.log"}) != null);
        // file_path joins the segments with "/", and the response names the attachment by its last
        // segment.
        byte[] file = asAdmin(() -> mockMvc.perform(post("/cFileDownload")
                        .param("vm_id", String.valueOf(server.getId()))
                        .param("file_path", "logs/b.log"))
                .andExpect(status().isOk())
                .andExpect(header().string("Content-Disposition", "attachment; filename=\"b.log\""))
                .andReturn().getResponse().getContentAsByteArray());
        assertThat(file).isEqualTo(Files.readAllBytes(connectorFolder.resolve("logs/b.log")));
        // The listener saw both the file list refresh and the completed download.
        assertThat(events).contains(RefreshEventType.AGENT_FILES, RefreshEventType.CFILE_DOWNLOAD_COMPLETED);
        CFiles afterFetch = asAdmin(() -> gwtService.getFiles(server.getId(), null, null));
        // Index 1 is the logs folder and its child 1 is b.log, following the order checked above.
        assertThat(afterFetch.getFiles().get(1).getChildren().get(1).getStatus()).isEqualTo(FilesStatus.LOADED);

        // a folder, fetched recursively as a zip
        asAdmin(() -> gwtService.queryFile(server.getId(), null, null, new String[] {"logs"}, true));
        waitFor(() -> targetFilesService.getRetrievedAgentFileIfAvailable(server, null, new String[] {"logs"}) != null);
        // compressed_file=true gives a zip named after the folder; entry names are relative to
        // logs, so old/a.log keeps its subfolder.
        byte[] zip = asAdmin(() -> mockMvc.perform(post("/cFileDownload")
                        .param("vm_id", String.valueOf(server.getId()))
                        .param("file_path", "logs")
                        .param("compressed_file", "true"))
                .andExpect(header().string("Content-Disposition", "attachment; filename=\"logs.zip\""))
                .andReturn().getResponse().getContentAsByteArray());
        assertThat(unzip(zip)).containsOnlyKeys("b.log", "old/a.log")
                .containsEntry("old/a.log", Files.readString(connectorFolder.resolve("logs/old/a.log")));
    }

    @Test
    void aMissingPathComesBackAsAFailureAndCannotBeDownloaded() throws Exception {
        // Fetching a missing file does not throw; the failure comes back as a GET_FILE_FAILURE
        // event.
        asAdmin(() -> gwtService.queryFile(server.getId(), null, null, new String[] {"logs", "missing.log"}, false));
        waitFor(() -> events.contains(RefreshEventType.GET_FILE_FAILURE));

        // No status is checked here; the download answers with an empty body and raises
        // CFILE_DOWNLOAD_NOT_EXISTS.
        byte[] nothing = asAdmin(() -> mockMvc.perform(post("/cFileDownload")
                        .param("vm_id", String.valueOf(server.getId()))
                        .param("file_path", "logs/missing.log"))
                .andReturn().getResponse().getContentAsByteArray());
        assertThat(nothing).isEmpty();
        assertThat(events).contains(RefreshEventType.CFILE_DOWNLOAD_NOT_EXISTS);

        // A ".." segment is refused at once with IllegalArgumentException; asAdmin unwraps it from
        // the IllegalStateException it uses to carry exceptions out of invokeSecured.
        assertThatThrownBy(() -> asAdmin(() -> gwtService.queryFile(server.getId(), null, null, new String[] {"..", "etc"}, false)))
                .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void theConnectorDataPackageIsRequestedThenDownloadedAsAZipOfTheConnectorFolder() throws Exception {
        // The data package covers the whole connector folder, and its readiness is announced by a
        // CONNECTOR_DATA_PACKAGE event.
        asAdmin(() -> gwtService.queryConnectorDataPackage(server.getId()));
        waitFor(() -> events.contains(RefreshEventType.CONNECTOR_DATA_PACKAGE));

        // The package's file_path is the name CFileDownloadUtils builds from the server id, sent
        // with connector_data=true, and the attachment is named ConnectorData_ followed by the
        // server name and .zip.
        byte[] zip = asAdmin(() -> mockMvc.perform(post("/cFileDownload")
                        .param("vm_id", String.valueOf(server.getId()))
                        .param("file_path", CFileDownloadUtils.connectorDataFileName(server.getId()))
                        .param("connector_data", "true")
                        .param("compressed_file", "true"))
                .andExpect(status().isOk())
                .andExpect(header().string("Content-Disposition",
                        "attachment; filename=\"ConnectorData_" + server.getName() + ".zip\""))
                .andReturn().getResponse().getContentAsByteArray());
        // Unlike the folder zip, entry names here are relative to the connector folder, so the
        // logs prefix is kept.
        assertThat(unzip(zip)).containsOnlyKeys("connector.log", "logs/b.log", "logs/old/a.log")
                .containsEntry("connector.log", "connector started\n");

        // through the REST API: the request forgets the former package, the new one comes later
        String download = "/servers/" + server.getId() + "/connector/download-data-package";
        // The request answers 201 with a Location header pointing at the download URL.
        assertThat(api.call(GET, "/servers/" + server.getId() + "/connector/request-data-package", null, 201).getHeader("Location"))
                .isEqualTo(download);
        // Right after the request the download answers 204 because the earlier package is gone;
        // waitFor then polls until it answers 200.
        api.call(GET, download, null, 204);
        waitFor(() -> restGet(download).getStatus() == 200);
        // Compares the contents of both packages, not their zip bytes.
        assertThat(unzip(restGet(download).getContentAsByteArray())).isEqualTo(unzip(zip));
    }

    @Test
    void theRestApiGivesTheConnectorLogsAsAZip() throws Exception {
        // Marks the server connected in its own transaction before asking for its logs.
        txExec.execute(() -> em.find(EndpointServer.class, server.getId()).setVlinkState(VLinkState.CONNECTED));

        byte[] zip = api.call(GET, "/servers/" + server.getId() + "/connector/logs", null, 200).getContentAsByteArray();
        // This zip is flat: entries are named by file name only, so logs/b.log and logs/old/a.log
        // come out as b.log and a.log.
        assertThat(unzip(zip)).containsOnlyKeys("connector.log", "b.log", "a.log")
                .containsEntry("connector.log", "connector started\n");

        // files that do not come back, and a list that does not, end the request with no logs
        txExec.execute(() -> em.find(EndpointServer.class, server.getId()).setVlinkStatus(VLinkStatus.NOT_INSTALLED));
        EndpointServer unlisted = addServerWithConnector();
        txExec.execute(() -> {
            EndpointServer stored = em.find(EndpointServer.class, unlisted.getId());
            stored.setVlinkState(VLinkState.CONNECTED);
            stored.setVlinkStatus(VLinkStatus.NOT_INSTALLED);
        });
        for (EndpointServer failing : List.of(server, unlisted)) {
            // assertTimeoutPreemptively runs the call on another thread and aborts it after 30 s,
            // so a request that never ends fails the test; each case must answer 200 with an empty
            // zip.
            byte[] none = assertTimeoutPreemptively(Duration.ofSeconds(30),
                    () -> api.call(GET, "/servers/" + failing.getId() + "/connector/logs", null, 200).getContentAsByteArray());
            // An empty but readable zip, which unzip turns into an empty map.
            assertThat(unzip(none)).isEmpty();
        }
    }

    private MockHttpServletResponse restGet(String url) throws Exception {
        return api.call(GET, url, null, 0);
    }

    private EndpointServer addServerWithConnector() throws Exception {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // A random private address for each server with its last octet from 1 to 254, so servers
        // of different tests differ in IP and name.
        String address = "10." + random.nextInt(256) + "." + random.nextInt(256) + "." + (1 + random.nextInt(254));
        EndpointServer added = new EndpointServer();
        added.setName("files-" + address);
        added.setDnsName("files-" + address.replace('.', '-') + ".example.test");
        added.setIp(address);
        added.setGuestOSFullName("Ubuntu Linux (64-bit)");
        Long id = vmService.addOrUpdateStandaloneServer(added).getId();
        // Sets the connector status in a separate transaction after the add, then reloads the
        // server through vmService so the caller gets the updated state.
        txExec.execute(() -> em.find(EndpointServer.class, id).setVlinkStatus(VLinkStatus.INSTALLED));
        return vmService.getVm(id);
    }

    private void write(String path, String content) throws IOException {
        Path file = connectorFolder.resolve(path);
        // Creates any missing parent folders, such as logs/old for logs/old/a.log; writeString
        // writes UTF-8 and replaces an existing file.
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    /**
     * Work that may throw checked exceptions, so test lambdas can call MockMvc and gwtService
     * directly.
     */
    private interface Work<T> {
        T call() throws Exception;
    }

    private interface VoidWork {
        void run() throws Exception;
    }

    /**
     * Runs the work as admin and discards the null result.
     */
    private void asAdmin(VoidWork work) throws Exception {
        asAdmin(() -> {
            work.run();
            return null;
        });
    }

    /**
     * The lambda given to invokeSecured wraps every exception in an IllegalStateException, and the
     * outer catch rethrows its cause. An IllegalStateException thrown by the work itself comes
     * back unchanged, and one without a cause is rethrown as it is.
     */
    private <T> T asAdmin(Work<T> work) throws Exception {
        try {
            return userLoginTemplate.invokeSecured(() -> {
                try {
                    return work.call();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }, admin);
        } catch (IllegalStateException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    private interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * The condition is checked first, so a condition that already holds returns at once; otherwise
     * the first false check after the deadline fails.
     */
    private static void waitFor(Condition condition) throws Exception {
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        while (!condition.holds()) {
            // Fails as an assertion with "waited too long" in its message, not with a timeout
            // exception.
            assertThat(System.currentTimeMillis()).as("waited too long").isLessThan(deadline);
            Thread.sleep(200);
        }
    }

    private static Map<String, String> unzip(byte[] zip) throws IOException {
        // TreeMap keeps the entries sorted by name, so maps from two zips compare equal whatever
        // their entry order.
        Map<String, String> entries = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // readAllBytes stops at the end of the current entry; a directory entry would map
                // to an empty string.
                entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }
}

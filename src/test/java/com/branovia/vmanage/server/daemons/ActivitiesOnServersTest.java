/*
 * Drives activities on servers end to end, as gwtService calls and as signed REST calls. It then
 * polls the database until the resulting task items finish, and checks their status, error data,
 * task end date and the server's state afterwards. Each test first gets a new admin with API
 * access and a RestApi signed with that admin's key; the gwtService calls run through asAdmin
 * under that admin's security context. The class is not transactional: writes are committed
 * through txExec so the worker threads see them. Servers carry random addresses and UUID-based
 * names and are selected by id, so runs don't depend on each other's rows.
 */
package com.branovia.vmanage.server.daemons;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.HttpMethod.PUT;

import com.branovia.commons.jpa.TransactionalExecutor;
import com.branovia.config.SystemIsReadyFlag;
import com.branovia.core.agents.entities.Agent;
import com.branovia.core.agents.services.ToolService;
import com.branovia.core.security.utils.SignInProviderNew;
import com.branovia.core.security.utils.UserLoginTemplate;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.management.services.VerificationScriptService;
import com.branovia.model.AgentTask;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.AppUser;
import com.branovia.model.Credentials;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.AgentTaskAction;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.model.shared.SettingsKeys;
import com.branovia.model.shared.SystemSettings;
import com.branovia.model.shared.VLinkStatus;
import com.branovia.signin.RestApi;
import com.branovia.vmanage.server.client.model.CActivityCommand;
import com.branovia.vmanage.server.client.model.CAgentService;
import com.branovia.vmanage.server.client.model.CVAgent;
import com.branovia.vmanage.server.client.model.JSONQueryFilter;
import com.branovia.vmanage.server.client.service.GwtService;
import com.branovia.vmanage.server.service.VControllerManager;
import com.branovia.vmanage.server.service.VmService;
import com.branovia.vmanage.server.shared.Tool;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.web.context.WebApplicationContext;

/**
 * Activities on servers, made as the client (gwtService) and the REST API make them, dispatched by
 * VControllerWorker to the execution server (its stand-in) and finished through the callbacks.
 */
@SpringBootTest
@ActiveProfiles("test")
class ActivitiesOnServersTest {

    /**
     * Bounds both the readiness wait and each polling loop; at 500 ms a poll, that is up to about
     * 120 polls.
     */
    private static final long WAIT_MILLIS = 60_000;

    @Autowired
    private GwtService gwtService;

    @Autowired
    private VmService vmService;

    @Autowired
    private VControllerManager vControllerManager;

    @Autowired
    private VerificationScriptService verificationScriptService;

    @Autowired
    private ToolService toolService;

    @Autowired
    private UserLoginTemplate userLoginTemplate;

    @Autowired
    private SignInProviderNew signInProvider;

    @Autowired
    private SecureStringService secureStringService;

    @Autowired
    private TransactionalExecutor txExec;

    @Autowired
    private WebApplicationContext context;

    @PersistenceContext
    private EntityManager em;

    private AppUser admin;

    private RestApi api;

    @BeforeEach
    void storeAnAdministrator() throws InterruptedException {
        // tasks left unfinished by a former run are cancelled when the first poll of the execution
        // server starts; the tests' tasks come after it
        for (long end = System.currentTimeMillis() + WAIT_MILLIS; !SystemIsReadyFlag.isReady()
                && System.currentTimeMillis() < end; ) {
            // The loop ends once the system is ready or 60 s have passed; past the deadline the
            // test goes on anyway.
            Thread.sleep(200);
        }
        // A fresh username per test keeps repeated runs from colliding on an existing user.
        String name = "activities-" + UUID.randomUUID();
        // Committed through txExec so the REST security filter and other threads can load the
        // user.
        admin = txExec.invoke(() -> {
            AppUser user = new AppUser();
            user.setUsername(name);
            user.setAdmin(true);
            user.setEnabled(true);
            // allowApi stores the key in its secured form, while RestApi below signs with the
            // plain key.
            em.persist(RestApi.allowApi(user, secureStringService, "k3y-" + name));
            return user;
        });
        api = new RestApi(context, name, "k3y-" + name);
    }

    @Test
    void anAgentStartedOnTwoServersRunsToDone() throws Exception {
        EndpointServer first = addServer(true);
        EndpointServer second = addServer(true);
        // the activities of the Servers screen need the core server's URL in the settings
        asAdmin(() -> gwtService.saveSettingProperties(SystemSettings.createFromMap(
                Collections.singletonMap(SettingsKeys.coreServerURL, "https://core.example.test"))));
        Tool tool = new Tool("agent-" + UUID.randomUUID(), "1.0");

        // A START action for the tool on both servers, selected by an id filter; it should yield
        // one task item per server.
        asAdmin(() -> gwtService.createActivity("ticket-1", new CActivityCommand[] {new CActivityCommand(
                AgentTaskAction.START, Collections.singleton(tool), null, filter(first, second))}));

        List<AgentTaskItem> items = waitUntilEnded(first, second);
        assertThat(items).hasSize(2).extracting(AgentTaskItem::getStatus).containsOnly(AgentTaskItemStatus.DONE);
        assertThat(items.get(0).getTask().getActivity().getTicketId()).isEqualTo("ticket-1");
        // The task ends only after its items do, so its end date must be set by now.
        assertThat(task(items.get(0).getTask().getActivity().getId()).getEndDate()).isNotNull();
        Agent agent = new Agent(tool.getName(), tool.getVersion());
        // A finished start leaves an agent installation recorded on each server.
        assertThat(vmService.getAgentInstallation(agent, first.getId())).isNotNull();
        assertThat(vmService.getAgentInstallation(agent, second.getId())).isNotNull();
    }

    @Test
    void anActionOnAServerTheExecutionServerDoesNotHoldFails() throws Exception {
        // Persisted directly with a random core server id rather than through vmService, so the
        // execution server fails the refresh with the "does not hold" reason asserted below.
        EndpointServer unknown = txExec.invoke(() -> {
            EndpointServer server = new EndpointServer();
            server.setName("unknown-" + UUID.randomUUID());
            server.setIp(randomAddress());
            server.setCoreServerId(UUID.randomUUID().toString());
            em.persist(server);
            return server;
        });

        asAdmin(() -> gwtService.refreshServers(filter(unknown)));

        AgentTaskItem item = waitUntilEnded(unknown).get(0);
        assertThat(item.getStatus()).isEqualTo(AgentTaskItemStatus.FAILED);
        assertThat(item.getErrorData()).contains("does not hold");
    }

    @Test
    void terminatingStopsAQueuedActivity() throws Exception {
        // No connector, but credentials, so the refresh is queued as an item that can still be
        // cancelled.
        EndpointServer server = addServer(false);
        giveCredentials(server);

        asAdmin(() -> {
            gwtService.refreshServers(filter(server));
            // Terminate follows the refresh within the same security context, while its item is
            // still queued.
            gwtService.terminateRunningByUserActivities();
        });

        // A fixed pause, then a single read. If the cancellation has not been recorded by then,
        // the assertion fails.
        Thread.sleep(5_000);
        AgentTaskItem item = items(server).get(0);
        assertThat(item.getStatus()).isEqualTo(AgentTaskItemStatus.CANCELLED);
        // The cancelled item's error data names the user who terminated it.
        assertThat(item.getErrorData()).contains(admin.getUsername());
        assertThat(task(item.getTask().getActivity().getId()).getEndDate()).isNotNull();
    }

    @Test
    void aUserWithoutTheServiceApplyPermissionCannotRemoveTheConnector() throws Exception {
        EndpointServer server = addServer(true);
        AppUser viewer = txExec.invoke(() -> {
            AppUser user = new AppUser();
            user.setUsername("viewer-" + UUID.randomUUID());
            user.setEnabled(true);
            em.persist(user);
            return user;
        });

        // The viewer is enabled but not an admin. The finally clears the context, so later work on
        // this thread does not run as the viewer.
        signInProvider.signIn(viewer);
        try {
            assertThatThrownBy(() -> gwtService.removeConnector(filter(server))).isInstanceOf(AccessDeniedException.class);
        } finally {
            SecurityContextHolder.clearContext();
        }
        // The call was refused before any task item was created for the server.
        assertThat(items(server)).isEmpty();
    }

    @Test
    void aConnectorInstalledThroughTheRestApiGivesATaskThatAnswersWithItsETag() throws Exception {
        EndpointServer server = addServer(false);
        giveCredentials(server);

        // The POST answers 202 with a Location to the task and an ETag.
        MockHttpServletResponse created = api.call(POST, "/servers/" + server.getId() + "/connector", null, 202);
        String taskUrl = created.getHeader("Location");
        assertThat(taskUrl).matches(".*/tasks/activity_\\d+");
        assertThat(created.getHeader("ETag")).isNotBlank();
        waitUntilEnded(server);

        MockHttpServletResponse done = api.call(GET, taskUrl, null, 200);
        assertThat(done.getContentAsString()).contains("\"state\":\"completed\"");
        String etag = done.getHeader("ETag");
        assertThat(etag).matches("\"[0-9a-f]+\"");
        // The matching If-None-Match gives 304 with an empty body; a non-matching one below gives
        // 200 and the same ETag.
        assertThat(api.call(GET, taskUrl, null, 304, "If-None-Match", etag).getContentAsString()).isEmpty();
        assertThat(api.call(GET, taskUrl, null, 200, "If-None-Match", "\"0\"").getHeader("ETag")).isEqualTo(etag);
        assertThat(vmService.getVm(server.getId()).getVlinkStatus()).isEqualTo(VLinkStatus.INSTALLED);

        // activity_0 matches no stored activity, so the API answers 404 with code TaskNotFound.
        assertThat(api.json(GET, "/tasks/activity_0", null, 404).get("code").asText()).isEqualTo("TaskNotFound");

        // without credentials to install it with, the task fails with the execution server's reason
        EndpointServer bare = addServer(false);
        String failedUrl = api.call(POST, "/servers/" + bare.getId() + "/connector", null, 202).getHeader("Location");
        waitUntilEnded(bare);
        JsonNode failed = api.json(GET, failedUrl, null, 200);
        assertThat(failed.get("state").asText()).isEqualTo("failed");
        // The failed task's errorData carries the execution server's message.
        assertThat(failed.get("errorData").asText()).startsWith("No credentials are assigned");

        // credentials taken off a server through the REST API are no longer stored with it
        api.call(PUT, "/servers/" + server.getId(), "{\"credentialsId\":null}", 204);
        assertThat(vmService.getVm(server.getId()).getCredentials()).isNull();
    }

    @Test
    void aToolDeployedFromAServiceAnswersWithAStableETagAndItsRegistration() throws Exception {
        EndpointServer server = addServer(true);
        String tool = "agent-" + UUID.randomUUID();
        // An in-memory .vai archive whose vai.json entry gives the tool's name, version and OS
        // family.
        ByteArrayOutputStream vai = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(vai)) {
            zip.putNextEntry(new ZipEntry("vai.json"));
            zip.write(("{\"name\":\"" + tool + "\",\"version\":\"1.0\",\"osFamily\":\"LINUX\"}").getBytes(StandardCharsets.UTF_8));
        }
        CAgentService service = new CAgentService(); // saved as the Library's form saves it, with no back-end delay
        service.setName("web");
        service.setAgent(new CVAgent());
        service.getAgent().setTool(new Tool(tool, "1.0"));
        service.setType(CAgentService.Type.AGENT_FULL);
        service.setUuid(UUID.randomUUID().toString());
        // The tool is uploaded first and the package "web" is saved next to it; the deployment's
        // configpackage below refers to that package by name.
        asAdmin(() -> {
            toolService.createOrAdd(tool + ".vai", new ByteArrayInputStream(vai.toByteArray()));
            gwtService.saveAgentPackage(List.of(service));
        });

        api.call(POST, "/servers/" + server.getId() + "/deployments", "{\"name\":\"" + tool + "\",\"version\":\"1.0\",\"configpackage\":\"web\"}", 202);
        waitUntilEnded(server);
        // The url of the first deployment listed for the server.
        String deployment = api.json(GET, "/servers/" + server.getId() + "/deployments", null, 200).get(0).get("url").asText();

        String etag = api.call(GET, deployment, null, 200).getHeader("ETag");
        // Two plain GETs give the same ETag, so it is stable while the deployment is unchanged.
        assertThat(api.call(GET, deployment, null, 200).getHeader("ETag")).isEqualTo(etag);
        api.call(GET, deployment, null, 304, "If-None-Match", etag);
        assertThat(api.json(GET, deployment + "/registration", null, 200).get("name").asText()).isEqualTo(tool);
        // The PUT's If-Match carries the current ETag, and the server answers 202.
        api.call(PUT, deployment, "{\"state\":\"STOPPED\"}", 202, "If-Match", etag);
    }

    @Test
    void aScriptCommandRunsOnAServerWithAConnector() throws Exception {
        EndpointServer server = addServer(true);

        // The command runs uptime with LANG=C in its environment; the answer holds the task's url.
        JsonNode task = api.json(POST, "/servers/" + server.getId() + "/connector/command",
                "{\"name\":\"uptime\",\"content\":\"uptime\",\"envVars\":{\"LANG\":\"C\"}}", 202);

        AgentTaskItem item = waitUntilEnded(server).get(0);
        assertThat(item.getStatus()).isEqualTo(AgentTaskItemStatus.DONE);
        assertThat(task.get("url").asText()).endsWith("/tasks/activity_" + item.getTask().getActivity().getId());
        Long commandId = task(item.getTask().getActivity().getId()).getCommandId();
        assertThat(verificationScriptService.read(commandId).getExitCode()).isZero();
        assertThat(api.json(GET, "/command/" + commandId, null, 200).get("exitCode").asInt()).isZero();
    }

    @Test
    void aServerRemovedThroughTheRestApiIsGoneAndItsTaskCompleted() throws Exception {
        EndpointServer server = addServer(false);

        String taskUrl = api.call(DELETE, "/servers/" + server.getId(), null, 202).getHeader("Location");
        // Polls the REST task state, not the task items, until it reads completed or failed or the
        // deadline passes.
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        JsonNode task = api.json(GET, taskUrl, null, 200);
        while (!task.get("state").asText().matches("completed|failed") && System.currentTimeMillis() < deadline) {
            Thread.sleep(500);
            task = api.json(GET, taskUrl, null, 200);
        }
        assertThat(task.get("state").asText()).isEqualTo("completed");
        // Once the removal has completed, getVm finds no server.
        assertThat(vmService.getVm(server.getId())).isNull();
    }

    private EndpointServer addServer(boolean withConnector) throws Exception {
        EndpointServer server = new EndpointServer();
        String address = randomAddress();
        server.setName("server-" + address);
        server.setDnsName("server-" + address.replace('.', '-') + ".example.test");
        server.setIp(address);
        server.setGuestOSFullName("Ubuntu Linux (64-bit)");
        // Stored the way standalone servers are added, then reloaded by id at the end.
        Long id = vmService.addOrUpdateStandaloneServer(server).getId();
        if (withConnector) {
            // The connector status is set to INSTALLED straight in the database, in its own
            // committed transaction.
            txExec.execute(() -> em.find(EndpointServer.class, id).setVlinkStatus(VLinkStatus.INSTALLED));
        }
        return vmService.getVm(id);
    }

    private void giveCredentials(EndpointServer... servers) {
        // One new active credentials record, shared by all the given servers.
        List<EndpointServer> updated = txExec.invoke(() -> {
            Credentials credentials = new Credentials();
            credentials.setAccountName("account-" + UUID.randomUUID());
            credentials.setUserName("root");
            credentials.setActive(true);
            em.persist(credentials);
            return Arrays.stream(servers).map(s -> {
                EndpointServer server = em.find(EndpointServer.class, s.getId());
                server.setCredentials(credentials);
                return server;
            }).collect(Collectors.toList());
        });
        // Called after txExec.invoke returns, with the entities the transaction updated.
        vControllerManager.informCoreServerAboutCredentials(updated);
    }

    /**
     * Like Runnable, but the body may throw checked exceptions.
     */
    private interface Work {
        void run() throws Exception;
    }

    private void asAdmin(Work work) throws Exception {
        try {
            userLoginTemplate.invokeSecured(() -> {
                try {
                    work.run();
                    return null;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }, admin);
        } catch (IllegalStateException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /** The task items on the servers, once there are some and all have ended. */
    private List<AgentTaskItem> waitUntilEnded(EndpointServer... servers) throws InterruptedException {
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        List<AgentTaskItem> items = items(servers);
        // An empty list keeps the wait going, since the items may not exist yet. After the
        // deadline, whatever was last read is returned and the caller's assertions decide.
        while ((items.isEmpty() || items.stream().anyMatch(item -> !item.getStatus().isFinished()))
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(500);
            items = items(servers);
        }
        return items;
    }

    private List<AgentTaskItem> items(EndpointServer... servers) {
        List<Long> ids = Arrays.stream(servers).map(EndpointServer::getId).collect(Collectors.toList());
        // Join fetch loads task and activity, so callers can read getTask().getActivity() after
        // the read-only transaction has closed. Ordering by id keeps a stable order.
        return txExec.invokeReadOnly(() -> em.createQuery("select i from AgentTaskItem i join fetch i.task t join fetch t.activity"
                + " where i.endpointServer.id in :ids order by i.id", AgentTaskItem.class).setParameter("ids", ids).getResultList());
    }

    private AgentTask task(Long activityId) {
        // getSingleResult needs exactly one task per activity and throws if there is none or more
        // than one.
        return txExec.invokeReadOnly(() -> em.createQuery("select t from AgentTask t where t.activity.id = :id",
                AgentTask.class).setParameter("id", activityId).getSingleResult());
    }

    private static JSONQueryFilter filter(EndpointServer... servers) {
        // Builds {"id":{"$in":[...]}} from the servers' ids, the filter shape gwtService receives.
        return new JSONQueryFilter().setJsonFilter("{\"id\":{\"$in\":[" + Arrays.stream(servers)
                .map(s -> String.valueOf(s.getId())).collect(Collectors.joining(",")) + "]}}");
    }

    private static String randomAddress() {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // 10.a.b.c with a and b in 0..255 and c in 1..254, so the last part is never 0 or 255.
        return "10." + random.nextInt(256) + "." + random.nextInt(256) + "." + (1 + random.nextInt(254));
    }
}

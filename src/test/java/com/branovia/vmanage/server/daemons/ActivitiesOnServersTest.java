package com.branovia.vmanage.server.daemons;

import static org.assertj.core.api.Assertions.assertThat;

import com.branovia.commons.jpa.TransactionalExecutor;
import com.branovia.core.activities.services.ActivityService;
import com.branovia.core.security.utils.UserLoginTemplate;
import com.branovia.management.entities.VerificationScript;
import com.branovia.management.services.VerificationScriptService;
import com.branovia.model.Activity;
import com.branovia.model.ActivityCommand;
import com.branovia.model.AgentTask;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.AppUser;
import com.branovia.model.Credentials;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.AgentTaskAction;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.model.shared.MachineId;
import com.branovia.model.shared.VLinkStatus;
import com.branovia.queryengine.entities.Filter;
import com.branovia.vmanage.server.service.VControllerManager;
import com.branovia.vmanage.server.service.VmService;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;

/**
 * Activities on servers, dispatched by VControllerWorker to the execution server (its stand-in)
 * and finished through the callbacks.
 */
@SpringBootTest
@ActiveProfiles("test")
class ActivitiesOnServersTest {

    private static final long WAIT_MILLIS = 60_000;

    @Autowired
    private VmService vmService;

    @Autowired
    private ActivityService activityService;

    @Autowired
    private VControllerWorker vControllerWorker;

    @Autowired
    private VControllerManager vControllerManager;

    @Autowired
    private VerificationScriptService verificationScriptService;

    @Autowired
    private UserLoginTemplate userLoginTemplate;

    @Autowired
    private TransactionalExecutor txExec;

    @PersistenceContext
    private EntityManager em;

    private AppUser admin;

    @BeforeEach
    void storeAnAdministrator() {
        admin = txExec.invoke(() -> {
            AppUser user = new AppUser();
            user.setUsername("activities-" + UUID.randomUUID());
            user.setAdmin(true);
            user.setEnabled(true);
            em.persist(user);
            return user;
        });
    }

    @Test
    void aConnectorInstallOnTwoServersRunsToDone() throws Exception {
        EndpointServer first = addServer();
        EndpointServer second = addServer();
        giveCredentials(first, second);

        Activity activity = asAdmin(() -> activityService.createActivity(
                new ActivityCommand(idFilter(first, second), AgentTaskAction.INSTALL_VLINK)));

        List<AgentTaskItem> items = waitUntilEnded(activity);
        assertThat(items).extracting(AgentTaskItem::getStatus).containsOnly(AgentTaskItemStatus.DONE);
        assertThat(task(activity).getEndDate()).isNotNull();
        assertThat(vmService.getVm(first.getId()).getVlinkStatus()).isEqualTo(VLinkStatus.INSTALLED);
        assertThat(vmService.getVm(second.getId()).getVlinkStatus()).isEqualTo(VLinkStatus.INSTALLED);
    }

    @Test
    void anActionOnAServerTheExecutionServerDoesNotHoldFails() throws Exception {
        EndpointServer unknown = txExec.invoke(() -> {
            EndpointServer server = new EndpointServer();
            server.setName("unknown-" + UUID.randomUUID());
            server.setIp(randomAddress());
            server.setCoreServerId(UUID.randomUUID().toString());
            em.persist(server);
            return server;
        });

        Activity activity = asAdmin(() -> activityService.createActivity(
                new ActivityCommand(idFilter(unknown), AgentTaskAction.UPDATE_STATE)));

        AgentTaskItem item = waitUntilEnded(activity).get(0);
        assertThat(item.getStatus()).isEqualTo(AgentTaskItemStatus.FAILED);
        assertThat(item.getErrorData()).contains("does not hold");
    }

    @Test
    void terminatingStopsAQueuedActivity() throws Exception {
        EndpointServer server = addServer();
        giveCredentials(server);

        Activity activity = asAdmin(() -> {
            Activity created = activityService.createActivity(
                    new ActivityCommand(idFilter(server), AgentTaskAction.INSTALL_VLINK));
            txExec.execute(() -> vControllerWorker.terminateRunningByUserActivities());
            return created;
        });

        Thread.sleep(5_000);
        AgentTaskItem item = items(activity).get(0);
        assertThat(item.getStatus()).isEqualTo(AgentTaskItemStatus.CANCELLED);
        assertThat(item.getErrorData()).contains(admin.getUsername());
        assertThat(task(activity).getEndDate()).isNotNull();
    }

    @Test
    void aScriptCommandRunsOnAServerWithAConnector() throws Exception {
        EndpointServer server = addServer();
        txExec.execute(() -> em.find(EndpointServer.class, server.getId()).setVlinkStatus(VLinkStatus.INSTALLED));
        VerificationScript script = new VerificationScript();
        script.setScriptName("uptime");
        script.setContent("uptime");
        script.setEnvVars(Collections.singletonMap("LANG", "C"));
        Long scriptId = verificationScriptService.create(script).getId();

        Activity activity = asAdmin(() -> activityService.createActivity(scriptId,
                Collections.singletonList(MachineId.create(null, null, server.getCoreServerId()))));

        AgentTaskItem item = waitUntilEnded(activity).get(0);
        assertThat(item.getStatus()).isEqualTo(AgentTaskItemStatus.DONE);
        assertThat(task(activity).getCommandId()).isEqualTo(scriptId);
        assertThat(verificationScriptService.read(scriptId).getExitCode()).isZero();
    }

    private EndpointServer addServer() throws Exception {
        EndpointServer server = new EndpointServer();
        String address = randomAddress();
        server.setName("server-" + address);
        server.setDnsName("server-" + address.replace('.', '-') + ".example.test");
        server.setIp(address);
        server.setGuestOSFullName("Ubuntu Linux (64-bit)");
        return vmService.addOrUpdateStandaloneServer(server);
    }

    private void giveCredentials(EndpointServer... servers) {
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
        vControllerManager.informCoreServerAboutCredentials(updated);
    }

    private <T> T asAdmin(TransactionalExecutor.ResultWork<T, Exception> work) throws Exception {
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

    private List<AgentTaskItem> waitUntilEnded(Activity activity) throws InterruptedException {
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        List<AgentTaskItem> items = items(activity);
        while (items.stream().anyMatch(item -> !item.getStatus().isFinished()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(500);
            items = items(activity);
        }
        return items;
    }

    private List<AgentTaskItem> items(Activity activity) {
        return txExec.invokeReadOnly(() -> em.createQuery("select i from AgentTaskItem i where i.task.activity.id = :id"
                + " order by i.id", AgentTaskItem.class).setParameter("id", activity.getId()).getResultList());
    }

    private AgentTask task(Activity activity) {
        return txExec.invokeReadOnly(() -> em.createQuery("select t from AgentTask t where t.activity.id = :id",
                AgentTask.class).setParameter("id", activity.getId()).getSingleResult());
    }

    private static Filter idFilter(EndpointServer... servers) {
        return new Filter("{\"id\":{\"$in\":[" + Arrays.stream(servers).map(s -> String.valueOf(s.getId()))
                .collect(Collectors.joining(",")) + "]}}");
    }

    private static String randomAddress() {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        return "10." + random.nextInt(256) + "." + random.nextInt(256) + "." + (1 + random.nextInt(254));
    }
}

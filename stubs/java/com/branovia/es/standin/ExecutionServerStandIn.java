/*
 * Stand-in for the execution server: the library (com.branovia.es) that runs the tasks on the
 * managed servers through their connectors, or over SSH and SMB/psexec where there is no
 * connector yet, and reports the connectors' events. It is not part of this project; this bean
 * takes its place so that the project's own code runs. It keeps the machines it is told about
 * (EndpointServerChangeListener, setCredentialsOnMachine, removeEndpointServer) and answers each
 * task the way a machine would, through the callbacks the project implements
 * (AgentTaskItemProgressCallback): in progress, then done; failed when it does not hold the
 * task's machine or the machine lacks what the action needs (credentials to install a connector,
 * an installed connector for the actions that go through it). It reaches no machine: a script
 * "runs" with exit code 0 and no output. What a machine would report afterwards (the connector's
 * state, the agents installed on it) it writes to the server's records, as the execution server
 * does.
 */
package com.branovia.es.standin;

import com.branovia.core.agents.entities.Agent;
import com.branovia.es.AgentTaskItemProgressCallback;
import com.branovia.es.EsConfig;
import com.branovia.es.EsMachine;
import com.branovia.es.EsSystemSettings;
import com.branovia.es.EventData;
import com.branovia.es.ExecutionServerService;
import com.branovia.es.LogLevel;
import com.branovia.es.StatusData;
import com.branovia.es.config.SystemConfig;
import com.branovia.es.utils.EsModelHelper;
import com.branovia.event.AsyncContext;
import com.branovia.model.AgentPackage;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.EndpointFilesTask;
import com.branovia.model.EndpointServer;
import com.branovia.model.EndpointVagent;
import com.branovia.model.FileTaskKeys;
import com.branovia.model.shared.AgentTaskAction;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.EndpointVagentStatus;
import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.model.shared.RefreshEventType;
import com.branovia.model.shared.VLinkState;
import com.branovia.model.shared.VLinkStatus;
import com.branovia.service.EndpointServerChangeListener;
import com.branovia.service.ModelChangeInformer;
import com.branovia.vlink.VlinkProtocol;
import com.branovia.vmanage.server.shared.DefaultRefreshDetailsEvent;
import com.branovia.vmanage.server.shared.EndpointServerRefreshDetailsEvent;
import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.appender.RandomAccessFileAppender;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.RollingRandomAccessFileAppender;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

@Service
public class ExecutionServerStandIn implements ExecutionServerService, EndpointServerChangeListener {

    private static final Logger logger = LoggerFactory.getLogger(ExecutionServerStandIn.class);

    /** How long a machine takes to carry out a task once it reported it in progress. */
    private static final long RUN_MILLIS = 1000;

    /** The actions carried out by the connector, so they need it installed on the machine. */
    private static final Set<AgentTaskAction> THROUGH_CONNECTOR = EnumSet.of(AgentTaskAction.START,
            AgentTaskAction.STOP, AgentTaskAction.RESTART, AgentTaskAction.REMOVE, AgentTaskAction.REGISTER,
            AgentTaskAction.DEREGISTER, AgentTaskAction.SET_GROUPS, AgentTaskAction.UPGRADE_VLINK,
            AgentTaskAction.REMOVE_VLINK, AgentTaskAction.RECONFIGURE_VLINK, AgentTaskAction.UPGRADE_LOADER,
            AgentTaskAction.INVOKE_RUNNABLE, AgentTaskAction.TAKEOVER, AgentTaskAction.UPDATE_VAGENT_CONFIG_ID,
            AgentTaskAction.RUN_SCRIPT, AgentTaskAction.RUN_AUTOMATION_TASK, AgentTaskAction.NOTIFY_REBOOT,
            AgentTaskAction.PRE_PATCHING_NOTIFICATION);

    @Autowired
    @Lazy
    private AgentTaskItemProgressCallback callback;

    @Autowired
    private EsModelHelper esModelHelper;

    @Autowired
    private AsyncContext asyncContext;

    @Autowired
    @Lazy
    private ModelChangeInformer modelChangeInformer;

    @Autowired
    private PlatformTransactionManager transactionManager;

    @PersistenceContext
    private EntityManager entityManager;

    /** Answers the files tasks from the machines' disk folders. */
    @Autowired
    private MachineDisks machineDisks;

    /*
     * What it holds is kept per process, like the execution server's own caches (SystemConfig,
     * CacheHelper): every application context of the process sees the same machines.
     */

    /** The machines held, by the id of their endpoint server. */
    private static final Map<Long, EsMachine> machines = new ConcurrentHashMap<>();

    /** The core server ids of the machines marked not available. */
    private static final Set<String> notAvailable = ConcurrentHashMap.newKeySet();

    private static final ConcurrentLinkedQueue<EventData> events = new ConcurrentLinkedQueue<>();

    private final ScheduledExecutorService machinesAnswering = Executors.newScheduledThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "execution-server-stand-in");
        thread.setDaemon(true);
        return thread;
    });

    @PreDestroy
    public void stop() {
        machinesAnswering.shutdownNow();
    }

    // ---------------------------------------------------------------- machines

    @Override
    public void onEndpointServerAddedOrChanged(EndpointServer endpointServer) {
        machines.put(endpointServer.getId(), esModelHelper.convert(endpointServer, endpointServer.getCredentials()));
        notAvailable.remove(endpointServer.getCoreServerId());
    }

    @Override
    public void onMarkingEndpointServerNotAvailable(String coreServerId) {
        notAvailable.add(coreServerId);
    }

    @Override
    public void setCredentialsOnMachine(EsMachine machine) {
        EsMachine held = machines.putIfAbsent(machine.getEndpointServerId(), machine);
        if (held != null) {
            held.setCredentials(machine.getCredentials());
        }
    }

    @Override
    public void removeEndpointServer(Long endpointServerId) {
        machines.remove(endpointServerId);
    }

    @Override
    public void configure(EsConfig config) {
        EsSystemSettings settings = config.getSystemSettings();
        if (settings != null && settings.getConsumerSize() != null && settings.getConsumerSize() > 0) {
            SystemConfig.getInstance().setNumberOfMaxAllowedConcurrentOperations(settings.getConsumerSize());
        }
        logger.info("Configured: {} consumers, core server URL {}", settings == null ? null : settings.getConsumerSize(),
                settings == null ? null : settings.getCoreServerUrl());
    }

    @Override
    public StatusData getStatus() {
        StatusData status = new StatusData();
        EventData event;
        while ((event = events.poll()) != null) {
            status.getEvents().add(event);
        }
        return status;
    }

    // ---------------------------------------------------------------- tasks

    @Override
    public void execute(AgentTaskItem item) {
        machinesAnswering.execute(() -> run(item));
    }

    @Override
    public void execute(EndpointFilesTask endpointFilesTask) {
        machineDisks.execute(endpointFilesTask, serverId -> {
            EsMachine machine = machines.get(serverId);
            return machine == null || notAvailable.contains(machine.getCoreServerId()) ? null : machine;
        });
    }

    @Override
    public boolean isFilesTaskRunning(FileTaskKeys.BaseKey key) {
        return machineDisks.isRunning(key);
    }

    private void run(AgentTaskItem item) {
        try {
            AgentTaskAction action = item.getTask().getAction();
            EndpointServer server = item.getEndpointServer();
            EsMachine machine = server == null ? null : machines.get(server.getId());
            if (machine == null) {
                report(item, AgentTaskItemStatus.FAILED, "The execution server does not hold the machine "
                        + (server == null ? "" : server.getObjectDescription()));
                return;
            }
            if (notAvailable.contains(machine.getCoreServerId())) {
                report(item, AgentTaskItemStatus.FAILED, "The machine " + machine.getName() + " is not available");
                return;
            }
            String missing = missingFor(action, machine, server);
            if (missing != null) {
                report(item, AgentTaskItemStatus.FAILED, missing);
                return;
            }
            report(item, AgentTaskItemStatus.QUEUED, null);
            machinesAnswering.schedule(() -> complete(item, machine), RUN_MILLIS, TimeUnit.MILLISECONDS);
        } catch (RuntimeException e) {
            logger.error("Running item {} failed", item.getId(), e);
            report(item, AgentTaskItemStatus.FAILED, e.getMessage());
        }
    }

    /**
     * What the machine lacks for the action, or null: credentials to install the connector over
     * SSH or SMB, the connector for what it carries out, the one or the other to read the
     * machine's state.
     */
    private String missingFor(AgentTaskAction action, EsMachine machine, EndpointServer server) {
        boolean connector = VLinkStatus.INSTALLED.equals(server.getVlinkStatus());
        boolean credentials = machine.getCredentials() != null;
        if (AgentTaskAction.INSTALL_VLINK.equals(action) && !credentials) {
            return "No credentials are assigned to the machine " + machine.getName() + " to install the connector with";
        }
        if (THROUGH_CONNECTOR.contains(action) && !connector) {
            return "The connector is not installed on the machine " + machine.getName();
        }
        if (AgentTaskAction.UPDATE_STATE.equals(action) && !connector && !credentials) {
            return "The machine " + machine.getName() + " has neither a connector nor credentials to reach it with";
        }
        return null;
    }

    private void complete(AgentTaskItem item, EsMachine machine) {
        try {
            AgentTaskAction action = item.getTask().getAction();
            if (AgentTaskAction.RUN_SCRIPT.equals(action)) {
                VlinkProtocol.RunnableResult result = new VlinkProtocol.RunnableResult(0, "");
                asyncContext.runAsSystemUser(() -> callback.onVerificationScriptUpdate(result, item));
            } else if (AgentTaskAction.RUN_AUTOMATION_TASK.equals(action)) {
                VlinkProtocol.RunnableResult result = new VlinkProtocol.RunnableResult(0, "");
                asyncContext.runAsSystemUser(() -> callback.onAutomationTaskUpdate(result, item));
            }
            recordOnMachine(item, machine);
            item.getEndpointServer().setStatus(EndpointServerStatus.OK);
            report(item, AgentTaskItemStatus.DONE, null);
        } catch (RuntimeException e) {
            logger.error("Completing item {} failed", item.getId(), e);
            report(item, AgentTaskItemStatus.FAILED, e.getMessage());
        }
    }

    private void report(AgentTaskItem item, AgentTaskItemStatus status, String error) {
        item.setStatus(status);
        item.setErrorData(error);
        asyncContext.runAsSystemUser(() -> callback.onAgentTaskItemUpdated(item));
        DefaultRefreshDetailsEvent changed = new DefaultRefreshDetailsEvent(RefreshEventType.ACTIVITY_TASK_ITEM);
        changed.getChanged().add(item.getId());
        modelChangeInformer.modelChanged(changed);
    }

    /**
     * Writes what the machine reports after the action: the connector's state, and the agents
     * installed with their state.
     */
    private void recordOnMachine(AgentTaskItem item, EsMachine machine) {
        AgentTaskAction action = item.getTask().getAction();
        Long serverId = item.getEndpointServer().getId();
        new TransactionTemplate(transactionManager).executeWithoutResult(tx -> {
            EndpointServer server = entityManager.find(EndpointServer.class, serverId);
            if (server == null) {
                return;
            }
            switch (action) {
                case INSTALL_VLINK:
                case UPGRADE_VLINK:
                case RECONFIGURE_VLINK:
                case UPGRADE_LOADER:
                    server.setVlinkStatus(VLinkStatus.INSTALLED);
                    server.setVlinkState(VLinkState.CONNECTED);
                    if (item.getAgentPackage() != null) {
                        AgentPackage agentPackage = entityManager.find(AgentPackage.class, item.getAgentPackage().getId());
                        // the connector reports its version as "<name> <version>"
                        server.setVlinkVersion(agentPackage.getAgentName() + " " + agentPackage.getAgentVersion());
                        removeInstallations(serverId, agentPackage.getAgentName(), null);
                        install(server, agentPackage.getAgentName(), agentPackage.getAgentVersion(), agentPackage);
                    }
                    break;
                case REMOVE_VLINK:
                    server.setVlinkStatus(VLinkStatus.NOT_INSTALLED);
                    server.setVlinkState(null);
                    server.setVlinkVersion(null);
                    entityManager.createQuery("delete from EndpointVagent v where v.endpointServer.id = :server"
                            + " and lower(v.name) like 'branovia%'").setParameter("server", serverId).executeUpdate();
                    break;
                case START:
                    removeInstallations(serverId, item.getAgentName(), item.getAgentVersion());
                    install(server, item.getAgentName(), item.getAgentVersion(), item.getAgentPackage() == null ? null
                            : entityManager.find(AgentPackage.class, item.getAgentPackage().getId()));
                    break;
                case RESTART:
                    setInstallationsStatus(serverId, item, EndpointVagentStatus.RUNNING);
                    break;
                case STOP:
                    setInstallationsStatus(serverId, item, EndpointVagentStatus.STOPPED);
                    break;
                case REMOVE:
                    removeInstallations(serverId, item.getAgentName(), item.getAgentVersion());
                    break;
                default:
                    break;
            }
            server.setStatus(EndpointServerStatus.OK);
            server.setLastStatusCollected(new Date());
        });
        if (EnumSet.of(AgentTaskAction.INSTALL_VLINK, AgentTaskAction.REMOVE_VLINK).contains(action)) {
            EventData event = new EventData();
            event.setLogLevel(LogLevel.Info);
            event.setMachine(machine);
            event.setDate(new Date());
            event.setCategory("connector");
            event.setMessage(AgentTaskAction.INSTALL_VLINK.equals(action) ? "Connector installed" : "Connector removed");
            events.add(event);
        }
        modelChangeInformer.modelChanged(new EndpointServerRefreshDetailsEvent(
                RefreshEventDetails.RefreshDetailsEventType.CHANGED, new long[] {serverId}));
    }

    /*
     * The installations of an agent are found by its name and version (any version when null).
     */

    private void removeInstallations(Long serverId, String agentName, String agentVersion) {
        Query delete = entityManager.createQuery("delete from EndpointVagent v where v.endpointServer.id = :server"
                + " and v.name = :name" + (agentVersion == null ? "" : " and v.version = :version"))
                .setParameter("server", serverId)
                .setParameter("name", agentName);
        if (agentVersion != null) {
            delete.setParameter("version", agentVersion);
        }
        delete.executeUpdate();
    }

    private void setInstallationsStatus(Long serverId, AgentTaskItem item, EndpointVagentStatus status) {
        entityManager.createQuery("update EndpointVagent v set v.status = :status where v.endpointServer.id = :server"
                + " and v.name = :name and v.version = :version")
                .setParameter("status", status)
                .setParameter("server", serverId)
                .setParameter("name", item.getAgentName())
                .setParameter("version", item.getAgentVersion())
                .executeUpdate();
    }

    private void install(EndpointServer server, String agentName, String agentVersion, AgentPackage agentPackage) {
        EndpointVagent installation = new EndpointVagent();
        installation.setEndpointServer(server);
        installation.setAgent(new Agent(agentName, agentVersion));
        installation.setAgentPackage(agentPackage);
        if (agentPackage != null) {
            installation.setAgentPackageFullName(agentPackage.getFullName());
        }
        installation.setStatus(EndpointVagentStatus.RUNNING);
        entityManager.persist(installation);
    }

    // ---------------------------------------------------------------- log package

    /**
     * The server's log files, its manifest and, when asked, a heap dump of this process (the two
     * last as temporary files, to delete once archived). The stand-in has no files of its own, so
     * the URL the server is reached at adds nothing.
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<File>[] getFilesToArchive(boolean includeHeapdump, InputStream manifestStream, String serverHostUrl)
            throws IOException {
        List<File> files = new ArrayList<>(logFiles());
        List<File> temporary = new ArrayList<>();
        if (manifestStream != null) {
            File manifest = Files.createTempDirectory("manifest").resolve("MANIFEST.MF").toFile();
            Files.copy(manifestStream, manifest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            files.add(manifest);
            temporary.add(manifest);
        }
        if (includeHeapdump) {
            File heapDump = new File(Files.createTempDirectory("heapdump").toFile(), "heapdump.hprof");
            ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(heapDump.getPath(), true);
            files.add(heapDump);
            temporary.add(heapDump);
        }
        return new List[] {files, temporary};
    }

    private static List<File> logFiles() {
        List<File> files = new ArrayList<>();
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        for (Appender appender : context.getConfiguration().getAppenders().values()) {
            String fileName = null;
            if (appender instanceof RollingFileAppender) {
                fileName = ((RollingFileAppender) appender).getFileName();
            } else if (appender instanceof RollingRandomAccessFileAppender) {
                fileName = ((RollingRandomAccessFileAppender) appender).getFileName();
            } else if (appender instanceof FileAppender) {
                fileName = ((FileAppender) appender).getFileName();
            } else if (appender instanceof RandomAccessFileAppender) {
                fileName = ((RandomAccessFileAppender) appender).getFileName();
            }
            if (fileName != null && new File(fileName).isFile()) {
                files.add(new File(fileName));
            }
        }
        return files;
    }
}

package com.branovia.core.activities.services;

import com.branovia.automation.tasks.services.ScopeByServersUtil;
import com.branovia.core.activities.entities.AgentBackendRegistration;
import com.branovia.core.agents.entities.Agent;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.localization.services.Messages;
import com.branovia.management.entities.VerificationScript;
import com.branovia.management.services.VerificationScriptService;
import com.branovia.model.Activity;
import com.branovia.model.ActivityCommand;
import com.branovia.model.AgentActivityCommand;
import com.branovia.model.AgentPackage;
import com.branovia.model.AgentTask;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.AgentTaskLogEntry;
import com.branovia.model.AppUser;
import com.branovia.model.EndpointServer;
import com.branovia.model.EndpointVagent;
import com.branovia.model.LogEntry;
import com.branovia.model.VerificationActivityCommand;
import com.branovia.model.shared.AgentTaskAction;
import com.branovia.model.shared.AgentTaskItemFailureReason;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.model.shared.AgentTaskStatus;
import com.branovia.model.shared.ColumnFacet;
import com.branovia.model.shared.Facet;
import com.branovia.model.shared.LogLevel;
import com.branovia.model.shared.MachineId;
import com.branovia.model.shared.Permission;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.model.shared.exceptions.ElementNotFoundException;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.queryengine.entities.FieldFacet;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.services.MongoStyleQueryUtil;
import com.branovia.vmanage.server.service.ScriptNotFoundExeption;
import com.branovia.vmanage.server.service.VmService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.persistence.EntityManager;
import javax.persistence.LockModeType;
import javax.persistence.PersistenceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The activities users start on servers: an activity holds one agent task per command (per agent
 * for agent commands), and each task one item per server its command selects. Items start
 * UNKNOWN, become QUEUED when handed to the execution server and end DONE, FAILED or CANCELLED; a
 * task is IN_PROGRESS while its items run and ends (with its end date) when its last item does.
 */
@Service
public class ActivityService {

    private static final Logger logger = LoggerFactory.getLogger(ActivityService.class);

    /**
     * The default sort of the task and item lists when a query gives none.
     */
    private static final String NEWEST_FIRST = "{\"id\":\"DESCENDING\"}";

    /**
     * Servers are read in id order, so a task's items are created in that order.
     */
    private static final String BY_ID = "{\"id\":\"ASCENDING\"}";

    /**
     * The end statuses, for use as a query parameter. The Java checks ask the status itself
     * through isFinished.
     */
    private static final Set<AgentTaskItemStatus> FINISHED = EnumSet.of(AgentTaskItemStatus.DONE,
            AgentTaskItemStatus.FAILED, AgentTaskItemStatus.CANCELLED);

    /** The actions on agents: they need the permission for the agent's tool. */
    private static final Set<AgentTaskAction> AGENT_ACTIONS = EnumSet.of(AgentTaskAction.START,
            AgentTaskAction.STOP, AgentTaskAction.RESTART, AgentTaskAction.REMOVE, AgentTaskAction.REGISTER,
            AgentTaskAction.DEREGISTER, AgentTaskAction.SET_GROUPS);

    /**
     * An action missing from this map needs no permission, and checkPermission lets it through.
     */
    private static final Map<AgentTaskAction, Permission> PERMISSIONS = new HashMap<>();

    static {
        // START, REMOVE and the back-end actions need APPLY_SERVICE; STOP and RESTART need
        // START_AND_STOP_SERVICE; scripts and automation tasks need RUN_TASK.
        for (AgentTaskAction action : Arrays.asList(AgentTaskAction.START, AgentTaskAction.REMOVE,
                AgentTaskAction.REGISTER, AgentTaskAction.DEREGISTER, AgentTaskAction.SET_GROUPS)) {
            PERMISSIONS.put(action, Permission.APPLY_SERVICE);
        }
        PERMISSIONS.put(AgentTaskAction.REMOVE_VLINK, Permission.APPLY_SERVICE);
        PERMISSIONS.put(AgentTaskAction.STOP, Permission.START_AND_STOP_SERVICE);
        PERMISSIONS.put(AgentTaskAction.RESTART, Permission.START_AND_STOP_SERVICE);
        PERMISSIONS.put(AgentTaskAction.RUN_SCRIPT, Permission.RUN_TASK);
        PERMISSIONS.put(AgentTaskAction.RUN_AUTOMATION_TASK, Permission.RUN_TASK);
    }

    @PersistenceContext
    private EntityManager entityManager;

    @Autowired
    private MongoStyleQueryUtil mongoStyleQueryUtil;

    @Autowired
    private AuthorizationService authorizationService;

    @Autowired
    private ScopeByServersUtil scopeByServersUtil;

    @Autowired
    private VerificationScriptService verificationScriptService;

    @Autowired
    private VmService vmService;

    @Autowired
    private LogService logService;

    /**
     * Runs once after injection, so the aliases exist before any query uses them.
     */
    @PostConstruct
    public void registerFieldAliases() {
        // the keys of the Activities screen's columns and filters
        Map<String, String> taskAliases = new HashMap<>();
        taskAliases.put("user", "activity.createUser.username");
        taskAliases.put("ticketId", "activity.ticketId");
        // vmId on a task matches the server of any of its items.
        taskAliases.put("vmId", "items.endpointServer.id");
        mongoStyleQueryUtil.registerFieldAliases(AgentTask.class, taskAliases);

        Map<String, String> itemAliases = new HashMap<>();
        itemAliases.put("action", "task.action");
        itemAliases.put("jobId", "task.id");
        itemAliases.put("ticketId", "task.activity.ticketId");
        itemAliases.put("vmId", "endpointServer.id");
        itemAliases.put("serverName", "endpointServer.dnsName");
        itemAliases.put("serverRealName", "endpointServer.name");
        itemAliases.put("ip", "endpointServer.ips");
        itemAliases.put("agent", "agentName");
        itemAliases.put("packageName", "agentPackage.name");
        mongoStyleQueryUtil.registerFieldAliases(AgentTaskItem.class, itemAliases);
    }

    /**
     * Creates an activity of the logged-in user, without a ticket.
     *
     * @throws BranoviaException when a command selects no server, or names a package that does
     *                           not exist
     * @throws PermissionException when the user may not run a command's action or manage its
     *                             agents
     */
    @Transactional(rollbackFor = Exception.class)
    public Activity createActivity(ActivityCommand... commands) throws BranoviaException {
        return create(false, null, null, commands);
    }

    /**
     * Creates an activity: one agent task per command, for an agent command one per agent, each
     * with an item per server the command's filter selects among the servers the user may see.
     *
     * @param skipPermissionCheck true to create it without checking the user's permissions and
     *                            servers scope
     * @param createUser          the user it is created for; null for the logged-in user
     * @param ticketId            the ticket it is done under, or null
     */
    @Transactional(rollbackFor = Exception.class)
    public Activity createActivity(boolean skipPermissionCheck, AppUser createUser, String ticketId,
            ActivityCommand... commands) throws BranoviaException {
        return create(skipPermissionCheck, createUser, ticketId, commands);
    }

    /**
     * Runs a stored script on the machines (those not stored are skipped).
     *
     * @throws ScriptNotFoundExeption when there is no script with the id
     */
    @Transactional(rollbackFor = Exception.class)
    public Activity createActivity(Long commandId, List<MachineId> machineIds) throws ScriptNotFoundExeption {
        // A null id is reported as a missing script.
        VerificationScript script = commandId == null ? null : verificationScriptService.read(commandId);
        if (script == null) {
            throw new ScriptNotFoundExeption(Messages.message("activity_script_not_found", commandId));
        }
        List<Long> serverIds = new ArrayList<>();
        // Machines the VM service does not know are skipped, not failed. If every machine is
        // skipped, create throws, and the exception is rethrown below.
        for (MachineId machineId : machineIds) {
            EndpointServer server = vmService.getVm(machineId);
            if (server != null) {
                serverIds.add(server.getId());
            } else {
                logger.info("Script {} not sent to machine {}: no such server", commandId, machineId);
            }
        }
        Filter filter = new Filter(mongoStyleQueryUtil.in("id", serverIds.toArray()));
        try {
            return create(false, null, null,
                    new ActivityCommand[] {new VerificationActivityCommand(filter, AgentTaskAction.RUN_SCRIPT, script)});
        } catch (BranoviaException e) {
            // Rethrown unchecked because this overload declares only ScriptNotFoundExeption. The
            // whole activity rolls back.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private Activity create(boolean skipPermissionCheck, AppUser createUser, String ticketId,
            ActivityCommand[] commands) throws BranoviaException {
        // A given createUser takes precedence over the signed-in one. With neither, this is the
        // system user or null.
        AppUser user = createUser != null ? createUser : currentUser();
        Date now = new Date();

        Activity activity = new Activity();
        activity.setCreateDate(now);
        activity.setTicketId(ticketId);
        // Only a stored user is linked. The system user has no id, so its activities have no
        // create user.
        if (user != null && user.getId() != null) {
            // Linked by reference from the id, without loading the user.
            activity.setCreateUser(entityManager.getReference(AppUser.class, user.getId()));
        }
        // The activity is persisted before its tasks, which refer to it.
        entityManager.persist(activity);

        for (ActivityCommand command : commands) {
            if (!skipPermissionCheck) {
                // Checked per command, so one forbidden command fails the whole activity and rolls
                // back what earlier commands created.
                checkPermission(user, command);
            }
            // Scoped to the user's servers only when permissions are checked; skipping the check
            // also skips the scope.
            List<EndpointServer> servers = readServers(command.getFilter(), !skipPermissionCheck);
            // A command that selects no server fails the activity, whether the filter or the
            // user's scope emptied it.
            if (servers.isEmpty()) {
                throw new BranoviaException(Messages.message("activity_no_servers"));
            }
            if (command instanceof AgentActivityCommand) {
                AgentActivityCommand agentCommand = (AgentActivityCommand) command;
                // The map may be null or may lack an agent; that agent's items then get no
                // package.
                Map<Agent, Long> packageIds = agentCommand.getAgentToPackageId();
                for (Agent agent : agentCommand.getAgents()) {
                    Long packageId = packageIds == null ? null : packageIds.get(agent);
                    AgentPackage agentPackage = null;
                    if (packageId != null) {
                        agentPackage = entityManager.find(AgentPackage.class, packageId);
                        if (agentPackage == null) {
                            // A package id that is given but not found fails the activity. A
                            // missing id only means no package.
                            throw new BranoviaException(Messages.message("activity_package_not_found", packageId));
                        }
                    }
                    // One task per agent, each with an item on every selected server. For example,
                    // 2 agents on 3 servers give 2 tasks and 6 items.
                    AgentTask task = createTask(activity, command.getAction(), agent.getName(), agent.getVersion(), now);
                    for (EndpointServer server : servers) {
                        createItem(task, server, user, agentPackage, null, now);
                    }
                    logTaskCreated(task, servers, user, ticketId);
                }
            } else {
                // A command without agents gives one task with no agent name or version.
                AgentTask task = createTask(activity, command.getAction(), null, null, now);
                VerificationScript script = null;
                if (command instanceof VerificationActivityCommand) {
                    VerificationScript commandScript = ((VerificationActivityCommand) command).getScript();
                    // The script is linked by reference from its id. The task also keeps that id
                    // as its command id.
                    script = entityManager.getReference(VerificationScript.class, commandScript.getId());
                    task.setCommandId(commandScript.getId());
                }
                for (EndpointServer server : servers) {
                    createItem(task, server, user, null, script, now);
                }
                logTaskCreated(task, servers, user, ticketId);
            }
        }
        return activity;
    }

    private void checkPermission(AppUser user, ActivityCommand command) {
        Permission permission = PERMISSIONS.get(command.getAction());
        // A user is required only for actions that need a permission; an action outside the map
        // goes through even with no user.
        if (permission != null && (user == null || !authorizationService.hasPermission(user, permission))) {
            throw new PermissionException(Messages.message("gwtrpc_access_denied_error"));
        }
        // Beyond the action's permission, a non-administrator must pass canManageTools for the
        // names of the command's agents, each name once.
        if (command instanceof AgentActivityCommand && AGENT_ACTIONS.contains(command.getAction())
                && !authorizationService.isAdmin(user)) {
            String[] toolNames = ((AgentActivityCommand) command).getAgents().stream().map(Agent::getName)
                    .distinct().toArray(String[]::new);
            if (!authorizationService.canManageTools(toolNames)) {
                throw new PermissionException(Messages.message("gwtrpc_access_denied_error"));
            }
        }
    }

    /**
     * The servers the filter selects (none for no filter), among those the user may see when
     * scoped.
     */
    private List<EndpointServer> readServers(Filter filter, boolean scoped) {
        // No filter selects no server, so create then fails the command.
        if (filter == null) {
            return new ArrayList<>();
        }
        JsonQuery query = new JsonQuery(filter);
        if (scoped) {
            query = scopeByServersUtil.scopeByServers(query, "{}", "id");
            // none() marks a user who may see none of the servers.
            if (JsonQuery.none().equals(query)) {
                return new ArrayList<>();
            }
        }
        // The query's paging and sort are dropped: every matching server is read, in id order.
        JsonQuery sorted = new JsonQuery(query.getFilter(), null, null, BY_ID);
        return mongoStyleQueryUtil.find(EndpointServer.class, sorted);
    }

    private AgentTask createTask(Activity activity, AgentTaskAction action, String agentName, String agentVersion, Date now) {
        AgentTask task = new AgentTask();
        task.setActivity(activity);
        task.setAction(action);
        // A new task is not running yet.
        task.setAgentTaskStatus(AgentTaskStatus.NONE);
        task.setAgentName(agentName);
        task.setAgentVersion(agentVersion);
        task.setCreateDate(now);
        entityManager.persist(task);
        // Also added to the activity's list, so the returned activity holds its tasks without
        // being read again.
        activity.getTasks().add(task);
        return task;
    }

    private void createItem(AgentTask task, EndpointServer server, AppUser user, AgentPackage agentPackage,
            VerificationScript script, Date now) {
        AgentTaskItem item = new AgentTaskItem();
        item.setTask(task);
        item.setEndpointServer(server);
        // The machine id is copied at creation, so the item keeps it if it loses the server. Later
        // reports may replace it.
        item.setMachineId(server.getMachineId());
        item.setAgentName(task.getAgentName());
        item.setAgentVersion(task.getAgentVersion());
        item.setAgentPackage(agentPackage);
        if (agentPackage != null && agentPackage.getBackend() != null) {
            // Only a package with a back-end sets the item's back-end id.
            item.setBackendId(agentPackage.getBackend().getId());
        }
        item.setVerificationScript(script);
        item.setStatus(AgentTaskItemStatus.UNKNOWN);
        // The username is stored, not the user, and is null when there is no user.
        item.setUser(user == null ? null : user.getUsername());
        item.setCreateDate(now);
        entityManager.persist(item);
        // Also added to the task's list, so the task holds its items without being read again.
        task.getItems().add(item);
    }

    private void logTaskCreated(AgentTask task, List<EndpointServer> servers, AppUser user, String ticketId) {
        // The targets name every server, joined with commas, and go into the log entry.
        String targets = servers.stream().map(EndpointServer::getObjectDescription).collect(Collectors.joining(", "));
        LogEntry entry = logService.log(LogLevel.INFO,
                Messages.message("activity_task_created", actionLabel(task), servers.size()), targets, user);
        describe(entry, task, null, targets);
    }

    /**
     * Adds the task's details to a log entry about it (or about one of its items).
     */
    private void describe(LogEntry entry, AgentTask task, Long itemId, String targets) {
        // Only task log entries carry these fields; any other entry is left as logged.
        if (entry instanceof AgentTaskLogEntry) {
            AgentTaskLogEntry taskEntry = (AgentTaskLogEntry) entry;
            // Null for an entry about the whole task.
            taskEntry.setRefId(itemId);
            taskEntry.setAction(task.getAction());
            taskEntry.setAgentName(task.getAgentName());
            taskEntry.setAgentVersion(task.getAgentVersion());
            taskEntry.setTargets(targets);
            taskEntry.setTicketId(task.getActivity() == null ? null : task.getActivity().getTicketId());
        }
    }

    /**
     * The action, with the agent's name and version for a task of an agent, e.g. "START tool 2.1".
     */
    private static String actionLabel(AgentTask task) {
        if (task.getAgentName() == null) {
            return task.getAction().name();
        }
        // For example, action START, agent tool and version 2.1 give "START tool 2.1", and with no
        // version "START tool".
        return task.getAction().name() + " " + task.getAgentName()
                + (task.getAgentVersion() == null ? "" : " " + task.getAgentVersion());
    }

    // ---------------------------------------------------------------- progress and results

    /*
     * Items are changed under a lock on their row, and a task is ended under a lock on its row
     * taken after its items' (so two items of a task that end at once cannot each miss the other,
     * and an item ended twice keeps its first end).
     */

    /**
     * Stores what the execution server reported about an item. An item that has already finished
     * keeps its result (an item terminated while it ran stays terminated).
     *
     * @throws ElementNotFoundException when there is no such item
     */
    @Transactional
    public void updateTaskByItemId(Long itemId, MachineId machineId, String agentName, String agentVersion,
            AgentTaskItemStatus status, String errorData, AgentTaskItemFailureReason failureReason)
            throws ElementNotFoundException {
        // The row lock is held until commit, so two reports on the same item are stored one after
        // the other, and the second sees the first.
        AgentTaskItem item = itemId == null ? null : entityManager.find(AgentTaskItem.class, itemId, LockModeType.PESSIMISTIC_WRITE);
        if (item == null) {
            throw new ElementNotFoundException("No agent task item with id " + itemId);
        }
        // A later report does not override an end. For example, an item CANCELLED while it ran
        // stays CANCELLED when the server then reports DONE.
        if (isFinished(item)) {
            logger.debug("Item {} already ended {}; {} not stored", itemId, item.getStatus(), status);
            return;
        }
        if (machineId != null) {
            item.setMachineId(machineId);
        }
        // The version is set together with the name, even when the version is null.
        if (agentName != null) {
            item.setAgentName(agentName);
            item.setAgentVersion(agentVersion);
        }
        // Set even when null, which clears an earlier reason.
        item.setFailureReason(failureReason);
        setStatus(item, status, errorData, item.getEndpointServer());
        // status must not be null. Only an end status can end the task.
        if (status.isFinished()) {
            // Runs in the same transaction, after the item's lock was taken.
            endTaskIfAllItemsEnded(item.getTask());
        }
    }

    /**
     * Sets the item's status and message. The server is the one the item ran on, for the log
     * (the item may have lost it, as when the task removed the server).
     */
    @Transactional
    public void updateAgentTaskItemStatus(Long itemId, EndpointServer endpointServer, AgentTaskItemStatus status, String message) {
        // Unlike updateTaskByItemId, a missing item is only logged, not thrown.
        AgentTaskItem item = itemId == null ? null : entityManager.find(AgentTaskItem.class, itemId, LockModeType.PESSIMISTIC_WRITE);
        if (item == null) {
            logger.warn("Status {} of agent task item {} not stored: no such item", status, itemId);
            return;
        }
        if (isFinished(item)) {
            logger.debug("Item {} already ended {}; {} not stored", itemId, item.getStatus(), status);
            return;
        }
        setStatus(item, status, message, endpointServer);
        if (status.isFinished()) {
            endTaskIfAllItemsEnded(item.getTask());
        }
    }

    private static boolean isFinished(AgentTaskItem item) {
        return item.getStatus() != null && item.getStatus().isFinished();
    }

    private void setStatus(AgentTaskItem item, AgentTaskItemStatus status, String message, EndpointServer server) {
        Date now = new Date();
        item.setStatus(status);
        // An empty message is stored as null, so a blank message clears earlier error data.
        item.setErrorData(message == null || message.isEmpty() ? null : message);
        // The first status stored sets the start date, and it is never moved after.
        if (item.getStartDate() == null) {
            item.setStartDate(now);
        }
        if (status.isFinished()) {
            // The end date and the log entry are written once per item, since finished items are
            // not updated again.
            item.setEndDate(now);
            logItemEnded(item, server);
        }
    }

    private void logItemEnded(AgentTaskItem item, EndpointServer server) {
        AgentTask task = item.getTask();
        String vmName = server == null ? null : server.getObjectDescription();
        // The item's own machine id is preferred, falling back on the server's.
        MachineId machineId = item.getMachineId() != null ? item.getMachineId() : server == null ? null : server.getMachineId();
        LogLevel level;
        String key;
        switch (item.getStatus()) {
            case DONE:
                level = LogLevel.INFO;
                key = "activity_item_done";
                break;
            case FAILED:
                level = LogLevel.ERROR;
                key = "activity_item_failed";
                break;
            // Any other end status is logged as cancelled, at WARN.
            default:
                level = LogLevel.WARN;
                key = "activity_item_cancelled";
                break;
        }
        LogEntry entry = logService.log(level, vmName, machineId, Messages.message(key, actionLabel(task), vmName),
                item.getErrorData(), null);
        // The item's username, which may be null.
        entry.setUser(item.getUser());
        describe(entry, task, item.getId(), vmName);
    }

    /**
     * Ends the task (not running, with its end date) when none of its items is unfinished.
     */
    private void endTaskIfAllItemsEnded(AgentTask task) {
        // Locks the task row after the item rows, and reloads it so an end date set by a
        // concurrent transaction is seen.
        entityManager.refresh(task, LockModeType.PESSIMISTIC_WRITE);
        // Counted in the database. Under JPA's default AUTO flush mode, this transaction's status
        // changes are visible to the query.
        Long running = entityManager.createQuery("select count(i) from AgentTaskItem i where i.task = :task"
                + " and i.agentTaskItemStatus not in :finished", Long.class)
                .setParameter("task", task)
                .setParameter("finished", FINISHED)
                .getSingleResult();
        // The end date check keeps the first end, so a task is ended only once.
        if (running == 0 && task.getEndDate() == null) {
            task.setEndDate(new Date());
            // NONE marks the ended task as not running.
            task.setAgentTaskStatus(AgentTaskStatus.NONE);
        }
    }

    /**
     * Sets the task's status; a task that has ended is not set running again.
     */
    @Transactional
    public void setAgentTaskStatus(AgentTask agentTask, AgentTaskStatus status) {
        // IN_PROGRESS is written only to a task without an end date. Any other status is written
        // whatever the end date.
        String ended = AgentTaskStatus.IN_PROGRESS.equals(status) ? " and t.endDate is null" : "";
        // A bulk update bypasses the persistence context, so an AgentTask already loaded keeps its
        // old status until it is refreshed.
        entityManager.createQuery("update AgentTask t set t.agentTaskStatus = :status where t.id = :id" + ended)
                .setParameter("status", status)
                .setParameter("id", agentTask.getId())
                .executeUpdate();
    }

    /**
     * Ends the task's unfinished items with the status and reason, and so the task.
     */
    @Transactional
    public void terminateNonProcessedAgentTaskItems(Long taskId, String reason, AgentTaskItemStatus status) {
        // A missing task is ignored.
        AgentTask task = entityManager.find(AgentTask.class, taskId);
        if (task == null) {
            return;
        }
        // Items are locked in id order, as in terminateNonProcessedAgentTaskItemsByQuery, before
        // the task is locked.
        List<AgentTaskItem> items = entityManager.createQuery("select i from AgentTaskItem i where i.task = :task"
                + " order by i.id", AgentTaskItem.class)
                .setParameter("task", task)
                .setLockMode(LockModeType.PESSIMISTIC_WRITE)
                .getResultList();
        for (AgentTaskItem item : items) {
            if (!isFinished(item)) {
                setStatus(item, status, reason, item.getEndpointServer());
            }
        }
        // Called even when no item changed, so a task whose items had all ended still gets its end
        // date.
        endTaskIfAllItemsEnded(task);
    }

    /**
     * Ends the unfinished items the query selects with the status and reason, and so their tasks.
     */
    @Transactional
    public void terminateNonProcessedAgentTaskItemsByQuery(JsonQuery query, String reason, AgentTaskItemStatus status) {
        // Copied because the list is sorted here.
        List<AgentTaskItem> items = new ArrayList<>(mongoStyleQueryUtil.find(AgentTaskItem.class, query));
        // Sorted by id, so item locks are taken in the same order as in
        // terminateNonProcessedAgentTaskItems.
        items.sort(Comparator.comparing(AgentTaskItem::getId));
        // Keyed by task id, so each task is ended at most once, and tasks are locked in id order.
        Map<Long, AgentTask> tasks = new TreeMap<>();
        for (AgentTaskItem item : items) {
            // Reloaded under the lock, so an end stored since the query ran is seen and kept.
            entityManager.refresh(item, LockModeType.PESSIMISTIC_WRITE);
            if (!isFinished(item)) {
                setStatus(item, status, reason, item.getEndpointServer());
                tasks.put(item.getTask().getId(), item.getTask());
            }
        }
        for (AgentTask task : tasks.values()) {
            endTaskIfAllItemsEnded(task);
        }
    }

    // ---------------------------------------------------------------- reading

    /**
     * The activity, or null.
     */
    @Transactional(readOnly = true)
    public Activity getActivity(Long id) {
        return id == null ? null : entityManager.find(Activity.class, id);
    }

    /**
     * The activity of the task, or null.
     */
    @Transactional(readOnly = true)
    public Activity getActivityByTaskId(Long taskId) {
        AgentTask task = taskId == null ? null : entityManager.find(AgentTask.class, taskId);
        return task == null ? null : task.getActivity();
    }

    /**
     * The tasks in the status of the activities the logged-in user created.
     */
    @Transactional(readOnly = true)
    public List<AgentTask> getAgentTasksByCurrentUser(AgentTaskStatus status) {
        AppUser user = currentUser();
        if (user == null) {
            // With no user, there are no tasks.
            return new ArrayList<>();
        }
        // Matched by the creator's username.
        return entityManager.createQuery("select t from AgentTask t where t.agentTaskStatus = :status"
                + " and t.activity.createUser.username = :username order by t.id", AgentTask.class)
                .setParameter("status", status)
                .setParameter("username", user.getUsername())
                .getResultList();
    }

    @Transactional(readOnly = true)
    public List<AgentTask> getAllRunningTasks() {
        // Tasks marked IN_PROGRESS, in id order.
        return entityManager.createQuery("select t from AgentTask t where t.agentTaskStatus = :status order by t.id",
                AgentTask.class)
                .setParameter("status", AgentTaskStatus.IN_PROGRESS)
                .getResultList();
    }

    /**
     * The tasks that have not ended.
     */
    @Transactional(readOnly = true)
    public List<AgentTask> getAllAgentTasksWhichDidntCompleteYet() {
        // Decided by the end date, not the status. In this class, only endTaskIfAllItemsEnded sets
        // it.
        return entityManager.createQuery("select t from AgentTask t where t.endDate is null order by t.id", AgentTask.class)
                .getResultList();
    }

    /**
     * The page of tasks the query selects, newest first unless it sorts otherwise.
     */
    @Transactional(readOnly = true)
    public List<AgentTask> getAgentTasksByFilter(JsonQuery query) {
        return mongoStyleQueryUtil.find(AgentTask.class, sortedNewestFirst(query));
    }

    /**
     * The items the query selects, newest first unless it sorts otherwise.
     */
    @Transactional(readOnly = true)
    public List<AgentTaskItem> getAgentTaskItemsByFilter(JsonQuery query) {
        return mongoStyleQueryUtil.find(AgentTaskItem.class, sortedNewestFirst(query));
    }

    /**
     * The newest items, at most count of them.
     */
    @Transactional(readOnly = true)
    public List<AgentTaskItem> getAgentTaskItems(int count) {
        // count must not be negative, as setMaxResults rejects a negative value.
        return entityManager.createQuery("select i from AgentTaskItem i order by i.id desc", AgentTaskItem.class)
                .setMaxResults(count)
                .getResultList();
    }

    /**
     * The number of tasks or items (by the entity class) the query's filter selects.
     */
    @Transactional(readOnly = true)
    public Long getTotalCountByFilter(JsonQuery query, Class<?> entityClass) {
        return mongoStyleQueryUtil.count(entityClass, query);
    }

    /**
     * For each column key, the number of tasks or items (by the entity class) the query's filter
     * selects per value of the column.
     */
    @Transactional(readOnly = true)
    public List<ColumnFacet> getColumnFacetList(JsonQuery query, List<String> columnKeys, Class<?> entityClass) {
        List<ColumnFacet> result = new ArrayList<>();
        for (FieldFacet fieldFacet : mongoStyleQueryUtil.facets(entityClass, query, columnKeys)) {
            ColumnFacet columnFacet = new ColumnFacet();
            columnFacet.setColumnKey(fieldFacet.getName());
            List<Facet> facets = new ArrayList<>();
            for (Map.Entry<Object, Long> value : fieldFacet.getValues().entrySet()) {
                // A null value becomes a facet with a null label. Counts are cut to int with
                // intValue.
                facets.add(new Facet(value.getKey() == null ? null : value.getKey().toString(), value.getValue().intValue()));
            }
            columnFacet.setFacets(facets);
            result.add(columnFacet);
        }
        return result;
    }

    private static JsonQuery sortedNewestFirst(JsonQuery query) {
        // A sort that is null, blank or {} counts as no sort.
        if (query.getSort() != null && !query.getSort().trim().isEmpty() && !"{}".equals(query.getSort().trim())) {
            return query;
        }
        // The rebuilt query keeps the filter, paging and fetch fields.
        JsonQuery sorted = new JsonQuery(query.getFilter(), query.getOffset(), query.getLimit(), NEWEST_FIRST);
        query.getFetchFields().forEach(sorted::addFetchField);
        return sorted;
    }

    /**
     * The unfinished Start and Remove items of the agent on the server.
     */
    @Transactional(readOnly = true)
    public List<AgentTaskItem> findNoneFinishedStartOrRemoveItemForServerAndAgent(EndpointServer endpointServer, Agent agent) {
        // Matches on the agent's name and version, so another version of the same agent is not
        // found.
        return entityManager.createQuery("select i from AgentTaskItem i where i.endpointServer.id = :serverId"
                + " and i.agentName = :name and i.agentVersion = :version and i.task.action in :actions"
                + " and i.agentTaskItemStatus not in :finished order by i.id", AgentTaskItem.class)
                .setParameter("serverId", endpointServer.getId())
                .setParameter("name", agent.getName())
                .setParameter("version", agent.getVersion())
                .setParameter("actions", EnumSet.of(AgentTaskAction.START, AgentTaskAction.REMOVE))
                .setParameter("finished", FINISHED)
                .getResultList();
    }

    // ---------------------------------------------------------------- back-end registrations

    @Transactional(readOnly = true)
    public boolean isAgentOnServerRegisteredToABackend(EndpointServer endpointServer, Agent agent) {
        AgentBackendRegistration registration = readRegistration(endpointServer, agent);
        // A registration without a back-end counts as not registered.
        return registration != null && registration.getBackend() != null;
    }

    /**
     * Records that the agent on the server is registered with the package's back-end under the
     * package's policy groups.
     */
    @Transactional
    public void updateInstallationBackendAndGroups(EndpointServer endpointServer, Agent agent, AgentPackage agentPackage) {
        AgentBackendRegistration registration = readRegistration(endpointServer, agent);
        if (registration == null) {
            registration = new AgentBackendRegistration();
            // Linked by reference from the id, without loading the server.
            registration.setEndpointServer(entityManager.getReference(EndpointServer.class, endpointServer.getId()));
            registration.setAgentName(agent.getName());
            registration.setAgentVersion(agent.getVersion());
            entityManager.persist(registration);
        }
        EndpointServer backend = agentPackage.getBackend();
        // A package without a back-end clears the registration's back-end, which then counts as
        // not registered.
        registration.setBackend(backend == null ? null : entityManager.getReference(EndpointServer.class, backend.getId()));
        registration.setBackendPolicyGroup(agentPackage.getBackendPolicyGroup());
    }

    @Transactional
    public void removeInstallationBackendAndGroups(EndpointServer endpointServer, Agent agent) {
        AgentBackendRegistration registration = readRegistration(endpointServer, agent);
        if (registration != null) {
            entityManager.remove(registration);
        }
    }

    /**
     * Records the package's policy groups as the groups the agent on the server is registered
     * under.
     */
    @Transactional
    public void updateBackendGroups(EndpointServer endpointServer, Agent agent, AgentPackage agentPackage) {
        AgentBackendRegistration registration = readRegistration(endpointServer, agent);
        if (registration == null) {
            // With no registration yet, one is created with the package's back-end as well as its
            // groups.
            updateInstallationBackendAndGroups(endpointServer, agent, agentPackage);
        } else {
            registration.setBackendPolicyGroup(agentPackage.getBackendPolicyGroup());
        }
    }

    /**
     * Whether the installed agent is registered with the back-end of its package.
     */
    @Transactional(readOnly = true)
    public boolean verifyAgentRegistration(EndpointVagent installation) {
        AgentBackendRegistration registration = readRegistration(installation.getEndpointServer(), installation.getAgent());
        if (registration == null || registration.getBackend() == null) {
            return false;
        }
        AgentPackage agentPackage = installation.getAgentPackage();
        // When the package names no back-end, being registered with any back-end is enough.
        // Otherwise the two back-end ids must match.
        return agentPackage == null || agentPackage.getBackend() == null
                || agentPackage.getBackend().getId().equals(registration.getBackend().getId());
    }

    private AgentBackendRegistration readRegistration(EndpointServer endpointServer, Agent agent) {
        // A null server or agent has no registration.
        if (endpointServer == null || agent == null) {
            return null;
        }
        List<AgentBackendRegistration> registrations = entityManager.createQuery("select r from AgentBackendRegistration r"
                + " where r.endpointServer.id = :serverId and r.agentName = :name and r.agentVersion = :version",
                AgentBackendRegistration.class)
                .setParameter("serverId", endpointServer.getId())
                .setParameter("name", agent.getName())
                .setParameter("version", agent.getVersion())
                .getResultList();
        // When several registrations match the server, name and version, the first one returned is
        // used.
        return registrations.isEmpty() ? null : registrations.get(0);
    }

    /**
     * The signed-in user as stored, or else the system user that unattended work runs as
     * (AsyncContext), which is not stored.
     */
    private AppUser currentUser() {
        AppUser user = authorizationService.readLoggedInUser();
        if (user == null) {
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            // Only an AppUser principal without an id is taken, which is the system user that is
            // not stored.
            if (authentication != null && authentication.getPrincipal() instanceof AppUser
                    && ((AppUser) authentication.getPrincipal()).getId() == null) {
                user = (AppUser) authentication.getPrincipal();
            }
        }
        return user;
    }
}

/*
 * Drives the execution of agent task items and receives their progress. A scheduled loop runs
 * every few seconds as the system user. It fetches a bounded batch of processable items and passes
 * it to VControllerManager. It then marks the parent tasks as in progress, re-arms any pending
 * watchdog configuration and hands the batch to the remediation context service. As the progress
 * callback, it saves item status, backend registration data and VM status, and may schedule a
 * follow-up REGISTER activity after a successful START. The termination paths (current user,
 * admin-wide, leftover tasks and failed batches) remove the task's entries from the shared
 * processing cache and then publish refresh events.
 */
package com.branovia.vmanage.server.daemons;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.branovia.automation.tasks.services.AutomationTaskActivityService;
import com.branovia.automation.tasks.services.AutomationTaskWatchDog;
import com.branovia.automation.tasks.utils.AutomationTaskWatchDogTaskConfig;
import com.branovia.config.SystemIsReadyFlag;
import com.branovia.core.activities.services.ActivityService;
import com.branovia.core.activities.services.AgentTaskItemService;
import com.branovia.core.agents.entities.Agent;
import com.branovia.core.agents.services.ToolVersionService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.security.utils.SignInProviderNew;
import com.branovia.core.security.utils.UserLoginTemplate;
import com.branovia.core.users.services.UserReaderService;
import com.branovia.es.AgentTaskItemProgressCallback;
import com.branovia.es.config.SystemConfig;
import com.branovia.event.AsyncContext;
import com.branovia.management.services.VerificationScriptService;
import com.branovia.model.Activity;
import com.branovia.model.ActivityCommand;
import com.branovia.model.AgentActivityCommand;
import com.branovia.model.AgentPackage;
import com.branovia.model.AgentTask;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.AppUser;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.AgentTaskAction;
import com.branovia.model.shared.AgentTaskItemFailureReason;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.model.shared.AgentTaskStatus;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.MachineId;
import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.model.shared.RefreshEventType;
import com.branovia.model.shared.exceptions.ElementNotFoundException;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.services.RemediationPlanExecutionContextService;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.service.ModelChangeInformer;
import com.branovia.service.VLinkExitResultExitCodeConverter;
import com.branovia.vlink.VlinkProtocol;
import com.branovia.vmanage.server.service.VControllerManager;
import com.branovia.vmanage.server.service.VmService;
import com.branovia.vmanage.server.shared.DefaultRefreshDetailsEvent;
import com.branovia.vmanage.server.shared.EndpointServerRefreshDetailsEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Registered under the bean name agentTaskItemProgressCallback, so lookups of that callback by
 * name resolve to this worker.
 */
@Service("agentTaskItemProgressCallback")
public class VControllerWorker implements AgentTaskItemProgressCallback {

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Matches items whose status is UNKNOWN or QUEUED. It is built once and reused by
     * getAllRunningTasks and failAllRunningTasksFromPreviousRunIfExists, so termination also
     * covers tasks whose items have not started yet.
     */
    private final JsonQuery UNKNOWN_AND_QUEUED_QRY = new JsonQuery(new Filter("{\"agentTaskItemStatus\":{\"$in\":[\"UNKNOWN\",\"QUEUED\"]}}"));
    /**
     * The %s slot takes a user name that must already be escaped for a JSON string;
     * terminateRunningByUserActivities does that before formatting.
     */
    private static final String UNKNOWN_AND_QUEUED_BY_USER_QRY = "{\"$and\":[{\"user\":\"%s\"},{\"agentTaskItemStatus\":{\"$in\":[\"UNKNOWN\",\"QUEUED\"]}}]}";

    @Autowired
    private VControllerManager vControllerManager;
    @Autowired
    private VmService vmService;
    @Autowired
    private ActivityService activityService;
    @Autowired
    private ModelChangeInformer eventGenerator;
    @Autowired
    private TaskScheduler taskScheduler;
    @Autowired
    private VerificationScriptService verificationScriptService;
    @Autowired
    private UserReaderService userReaderService;
    @Autowired
    private UserLoginTemplate userLoginTemplate;
    @Autowired
    private AsyncContext asyncContext;
    @Autowired
    private ToolVersionService toolVersionService;
    @Autowired
    private AgentTaskItemService agentTaskItemService;
    @Autowired
    private SignInProviderNew signInProvider;
    @Autowired
    private AuthorizationService authorizationService;
    @Autowired
    private AutomationTaskActivityService automationTaskActivityService;
    @Autowired
    private VLinkExitResultExitCodeConverter vLinkExitResultExitCodeConverter;
    /**
     * Injected as a lazy proxy, so the watchdog bean is only resolved when
     * markParentTaskAsInProgress first calls it.
     */
    @Autowired
    @Lazy
    private AutomationTaskWatchDog automationTaskWatchDog;

    /**
     * Keyed by agent task id; every termination path removes all entries for a task before the
     * activity service terminates its items.
     */
    private final Multimap<Long, String> agentTasksProcessingCache = HashMultimap.create();
    /**
     * Set by destroy and checked at the start of each scheduled cycle, so no new batch is fetched
     * once shutdown has begun.
     */
    private final AtomicBoolean isDisposing = new AtomicBoolean();
    @Autowired
    private RemediationPlanExecutionContextService remediationPlanExecutionContextService;

    /**
     * With fixedDelay, the next run starts 3000 ms after the previous run finishes, so cycles of
     * this method do not overlap.
     */
    @Scheduled(fixedDelay = 3000)
    public void processActivities() {

        // The whole cycle runs inside AsyncContext as the system user, because a scheduler thread
        // has no signed-in user of its own.
        asyncContext.runAsSystemUser(() -> {
            try {
                if (isDisposing.get()) {
                    return;
                }

                // While the system is not ready, the cycle only logs and returns; the same items
                // are looked for again on the next run.
                if (SystemIsReadyFlag.isReady()) {
                    List<AgentTaskItem> inProcessedTaskItems = processTaskItems();
                    // The batch returned here may include items whose processing threw; the
                    // unfinished-status check inside decides which parents become IN_PROGRESS.
                    markParentTaskAsInProgress(inProcessedTaskItems);
                    remediationPlanExecutionContextService.changeTypeForProcessedTaskItems(inProcessedTaskItems);
                } else {
                    logger.info("User tried to execute tasks while system is not ready yet. Skipping");
                }
            } catch (Exception e) {
                logger.error("Error while running processActivities ", e);
            }

        });
    }

    /**
     * For each unfinished item whose task is not REMOVE_SERVER, sets the parent task to
     * IN_PROGRESS. It also moves the item's pending watchdog config into active watching. Removing
     * the config first means it is consumed once, and items without a config are not watched. A
     * task with several items gets its status set once per item.
     */
    private void markParentTaskAsInProgress(List<AgentTaskItem> agentTaskItems) {
        for(AgentTaskItem agentTaskItem : agentTaskItems) {
            if(!agentTaskItem.getStatus().isFinished()
                    && !AgentTaskAction.REMOVE_SERVER.equals(agentTaskItem.getTask().getAction())) {
                activityService.setAgentTaskStatus(agentTaskItem.getTask(), AgentTaskStatus.IN_PROGRESS);
                AutomationTaskWatchDogTaskConfig watchDogTaskConfig = automationTaskWatchDog.removeWatchDogTaskConfig(agentTaskItem.getId());
                if(watchDogTaskConfig != null) {
                    automationTaskWatchDog.watchTaskIfNotAlreadyWatched(
                            agentTaskItem.getId(),
                            watchDogTaskConfig.getCompletionTimeout(),
                            watchDogTaskConfig.isFailUnfinishedUnconditionally(),
                            watchDogTaskConfig.getTimeoutNotifier());
                }
            }
        }
    }

    @PreDestroy
    public void destroy() {
        // Only raises the flag; a cycle already past the check at the start of processActivities
        // runs to its end.
        isDisposing.set(true);
    }

    private List<AgentTaskItem> processTaskItems() {
        // The configured maximum number of concurrent operations is passed as the bound for how
        // many items this cycle may pick up.
        List<AgentTaskItem> itemsToProcess = agentTaskItemService.findProcessableItems(SystemConfig.getInstance().getNumberOfMaxAllowedConcurrentOperations());

        if (logger.isDebugEnabled() && !itemsToProcess.isEmpty()) {
            logger.debug("Processable agent tasks items found: {}", itemsToProcess.size());
        }

        if (!itemsToProcess.isEmpty()) {
            try {
                // If dispatch throws, every task touched by the batch has its unprocessed items
                // failed with the exception message. The ACTIVITY_CREATED event is then skipped,
                // and refresh events are sent per task instead.
                vControllerManager.process(itemsToProcess);
                eventGenerator.modelChanged(RefreshEventType.ACTIVITY_CREATED);
            } catch (Exception e) {
                logger.error("An error has occurred while processing task items", e);
                terminateNonProcessedTaskItemsAndRefresh(itemsToProcess, e.getMessage());
            }
        }

        // Returned even when processing failed, so the caller still runs the status and
        // remediation steps over the whole batch.
        return itemsToProcess;
    }

    /**
     * Publishes one set of refresh events per task, not one combined set. The endpoint and item
     * ids come from the reloaded task's full item list, so items outside the failed batch are
     * refreshed too.
     */
    private void terminateNonProcessedTaskItemsAndRefresh(List<AgentTaskItem> itemsToTerminate, String message) {
        List<AgentTask> taskList = getTaskFromItems(itemsToTerminate);

        for (AgentTask task : taskList) {
            if (logger.isDebugEnabled()) {
                logger.debug("About to terminate task: " + task.getId() +" and it's task items");
            }

            DefaultRefreshDetailsEvent taskItemsChangedEvent = new DefaultRefreshDetailsEvent(RefreshEventType.ACTIVITY_TASK_ITEM);
            DefaultRefreshDetailsEvent tasksChangedEvent = new DefaultRefreshDetailsEvent(RefreshEventType.ACTIVITY_TASK);
            // Uses the two-argument overload, so the unprocessed items of this task end up FAILED
            // with the exception message as reason.
            terminateTaskAndNonProcessedItems(task, message);
            tasksChangedEvent.getChanged().add(task.getId());
            if (logger.isDebugEnabled()) {
                StringBuilder allItems = new StringBuilder();
                for (AgentTaskItem item : task.getItems()) {
                    allItems.append(item.getId()).append(", ");
                }
                logger.debug("Finished terminating task: " + task.getId() +" and it's task items: " + allItems);
            }
            EndpointServerRefreshDetailsEvent endpointServerRefreshEvent = new EndpointServerRefreshDetailsEvent();
            for (AgentTaskItem item : task.getItems()) {
                endpointServerRefreshEvent.getChanged().add(item.getEndpointServer().getId());
                taskItemsChangedEvent.getChanged().add(item.getId());
            }

            eventGenerator.modelChanged(endpointServerRefreshEvent, taskItemsChangedEvent, tasksChangedEvent);
        }
    }

    /**
     * Collects the distinct parent tasks (by AgentTask equality) and reloads each by id through
     * agentTaskItemService. For example, three batch items from two tasks lead to two reloads.
     */
    private List<AgentTask> getTaskFromItems(List<AgentTaskItem> itemsToTerminate) {
        Set<AgentTask> taskList = new HashSet<>(itemsToTerminate.size());
        for (AgentTaskItem item : itemsToTerminate) {
            taskList.add(item.getTask());
        }
        return taskList.stream().map(t -> agentTaskItemService.getAgentTask(t.getId(), true)).collect(Collectors.toList());
    }

    /**
     * Gathers the current user's IN_PROGRESS tasks and the tasks owning that user's UNKNOWN or
     * QUEUED items. A task in both groups appears once in the set, and all of them are cancelled
     * with a reason naming the signed-in user.
     */
    public void terminateRunningByUserActivities() {

        Set<AgentTask> tasks = new HashSet<>(activityService.getAgentTasksByCurrentUser(AgentTaskStatus.IN_PROGRESS));
        String userName = authorizationService.readLoggedInUser().getUsername();
        // Backslashes are escaped before quotes so the backslashes added for quotes are not
        // doubled again. For example, domain\jo becomes domain\\jo, and a"b becomes a\"b inside
        // the JSON filter.
        List<AgentTask> busyItemsForUser = activityService.getAgentTaskItemsByFilter(new JsonQuery(new Filter(String.format(UNKNOWN_AND_QUEUED_BY_USER_QRY, userName.replace("\\", "\\\\").replace("\"", "\\\""))))).stream().map(AgentTaskItem::getTask).collect(Collectors.toList());
        tasks.addAll(busyItemsForUser);

        terminateRemoteRunningActivities(tasks);
    }

    /**
     * Non-admins get a PermissionException with a localized message, and nothing is terminated.
     */
    public void terminateAllActivities() throws PermissionException {
        if(!authorizationService.isAdmin()) {
            throw new PermissionException(Messages.message("daemons_not_enough_permissions_to_terminate_all_tasks"));
        }

        terminateRunningActivities();
    }

    /**
     * Applies one progress report in a fixed order: item status, backend registration data,
     * automation activity on failure, VM status, then a possible follow-up REGISTER. An
     * ElementNotFoundException from the item update is rethrown unchecked, so the later steps are
     * skipped for unknown item ids.
     */
    public void onAgentTaskItemUpdated(AgentTaskItem detachedAgentTaskItem) {

        MachineId machineId = detachedAgentTaskItem.getMachineId();
        Agent agent = detachedAgentTaskItem.getAgent();
        String agentName = agent != null ? agent.getName() : null;
        String agentVersion = agent != null ? agent.getVersion() : null;
        AgentTaskItemStatus status = detachedAgentTaskItem.getStatus();
        // Error text containing the SMB timeout phrase is swapped for a localized message before
        // it is saved and passed on.
        String errorData = getErrorData(detachedAgentTaskItem.getErrorData());
        AgentTaskItemFailureReason failureReason = detachedAgentTaskItem.getFailureReason();
        try {
            logger.trace("Update item with id {} with the following: newStatus = {}; errorData = {}", detachedAgentTaskItem.getId(), status, errorData);
            activityService.updateTaskByItemId(detachedAgentTaskItem.getId(), machineId, agentName, agentVersion, status, errorData, failureReason);
            updateBackendDataOnBackendAction(detachedAgentTaskItem, agent, status);
            if (AgentTaskItemStatus.FAILED.equals(detachedAgentTaskItem.getStatus())) {
                // Failed items update their automation activity with no exit code and the
                // formatted error text as output.
                automationTaskActivityService.findByAgentTaskItemAndUpdate(detachedAgentTaskItem, null, errorData);
            }
        } catch (ElementNotFoundException e) {
            throw new RuntimeException(e);
        }

        // The endpoint status carried on the detached item is copied to the VM looked up by
        // machine id; a null status leaves the VM unchanged.
        EndpointServerStatus updatedEndpointStatus = detachedAgentTaskItem.getEndpointServer().getStatus();
        if (updatedEndpointStatus != null) {
            updateVmStatus(machineId, updatedEndpointStatus);
        }

        createFollowUpActivityIfNeeded(detachedAgentTaskItem);
    }

    public void onVerificationScriptUpdate(VlinkProtocol.RunnableResult result, AgentTaskItem agentTaskItem) {
        // Items without a verification script are ignored; otherwise the vLink exit code is
        // converted and stored with the script's output.
        if(agentTaskItem.getVerificationScript() != null) {
            long exitCode = vLinkExitResultExitCodeConverter.convert(result.getExitCode());
            verificationScriptService.update(agentTaskItem.getVerificationScript().getId(), exitCode, result.getOutMsg());
        }
    }

    public void onAutomationTaskUpdate(VlinkProtocol.RunnableResult result, AgentTaskItem detachedAgentTaskItem) {
        // Unlike the verification path, this runs for every item and leaves the lookup of the
        // matching activity to the service.
        long exitCode = vLinkExitResultExitCodeConverter.convert(result.getExitCode());
        automationTaskActivityService.findByAgentTaskItemAndUpdate(detachedAgentTaskItem, exitCode, result.getOutMsg());
    }


    /**
     * Only backend actions reaching DONE change stored data: REGISTER saves the package's backend
     * and groups for the agent on the endpoint, DEREGISTER removes them, and SET_GROUPS updates
     * the groups. Any other status or action leaves the data as it is.
     */
    public void updateBackendDataOnBackendAction(AgentTaskItem detachedAgentTaskItem, Agent agent, AgentTaskItemStatus status) {
        AgentTaskAction action = detachedAgentTaskItem.getTask().getAction();
        if (action.isBackendAction()) {
            AgentPackage agentPackage = detachedAgentTaskItem.getAgentPackage();
            EndpointServer backendServer = agentPackage.getBackend();
            EndpointServer endpointServer = detachedAgentTaskItem.getEndpointServer();
            if (AgentTaskItemStatus.DONE.equals(status) && AgentTaskAction.REGISTER.equals(action)) {
                activityService.updateInstallationBackendAndGroups(endpointServer, agent, agentPackage);

                logger.info("vAgent {} on endpoint {} is now registered to back-end server {} under groups {}",
                        agent.toString(), endpointServer.getName(), backendServer.getName(), agentPackage.getBackendPolicyGroup());
            } else if (AgentTaskItemStatus.DONE.equals(status) && AgentTaskAction.DEREGISTER.equals(action)) {
                activityService.removeInstallationBackendAndGroups(endpointServer, agent);

                logger.info("vAgent {} on endpoint {} has de-registered from back-end server {}", agent.toString(), endpointServer.getName(), backendServer.getName());
            } else if (AgentTaskItemStatus.DONE.equals(status) && AgentTaskAction.SET_GROUPS.equals(action)) {
                activityService.updateBackendGroups(endpointServer, agent, agentPackage);

                logger.info("vAgent {} on endpoint {} has de-registered from back-end server {}", agent.toString(), endpointServer.getName(), backendServer.getName());
            }

        }
    }

    /**
     * Null or empty text is returned unchanged. Any text containing the timeout phrase is replaced
     * in full, so the original detail is not kept.
     */
    private String getErrorData(String errorData) {
        String formattedErrorData = errorData;
        if (formattedErrorData != null && !formattedErrorData.isEmpty() && formattedErrorData.contains("timedout waiting for response to")) {
            formattedErrorData = Messages.message("system_communication_error_cifs_or_smb_protocol");
        }
        return formattedErrorData;
    }

    private void terminateRunningActivities() {
        Set<AgentTask> tasks = getAllRunningTasks();
        terminateRemoteRunningActivities(tasks);
    }

    /**
     * The union of tasks the service reports as running and tasks owning UNKNOWN or QUEUED items,
     * so queued work is cancelled as well.
     */
    private Set<AgentTask> getAllRunningTasks() {
        Set<AgentTask> tasks = new HashSet<>();
        tasks.addAll(activityService.getAllRunningTasks());
        tasks.addAll(activityService.getAgentTaskItemsByFilter(UNKNOWN_AND_QUEUED_QRY).stream().map(AgentTaskItem::getTask).collect(Collectors.toList()));
        return tasks;
    }

    private void terminateRemoteRunningActivities(Collection<AgentTask> tasks) {
        // The reason text names the signed-in user, and items are marked CANCELLED rather than
        // FAILED.
        String reason = Messages.message("service_task_terminated_by_user", signInProvider.getLoggedInUser().getUsername());
        AgentTaskItemStatus statusToUpdate = AgentTaskItemStatus.CANCELLED;
        terminateRemoteRunningActivities(tasks, reason, statusToUpdate);
    }

    /**
     * Refresh ids are gathered across all tasks and published once at the end, even when the
     * collection is empty. A task whose termination throws is logged and skipped, and its ids are
     * not added. Items without an endpoint server add only their item id.
     */
    private void terminateRemoteRunningActivities(Collection<AgentTask> tasks, String reason, AgentTaskItemStatus statusToUpdate) {
        EndpointServerRefreshDetailsEvent endpointServerRefreshEvent = new EndpointServerRefreshDetailsEvent();
        DefaultRefreshDetailsEvent taskItemsChangedEvent = new DefaultRefreshDetailsEvent(RefreshEventType.ACTIVITY_TASK_ITEM);
        DefaultRefreshDetailsEvent tasksChangedEvent = new DefaultRefreshDetailsEvent(RefreshEventType.ACTIVITY_TASK);

        for (AgentTask task : tasks) {
            try {
                terminateTaskAndNonProcessedItems(task, reason, statusToUpdate);
                tasksChangedEvent.getChanged().add(task.getId());
                for (AgentTaskItem item : task.getItems()) {
                    EndpointServer endpointServer = item.getEndpointServer();
                    if (endpointServer != null) {
                        endpointServerRefreshEvent.getChanged().add(endpointServer.getId());
                    }
                    taskItemsChangedEvent.getChanged().add(item.getId());
                }
            } catch (Exception e) {
                logger.error("An error has occurred while terminating task '" + task.getId() + "'", e);
            }
        }

        eventGenerator.modelChanged(endpointServerRefreshEvent, taskItemsChangedEvent, tasksChangedEvent);
    }

    private void updateVmStatus(MachineId machineId, EndpointServerStatus vmStatus) {
        // If no VM matches the machine id, the status update is silently skipped.
        EndpointServer vm = vmService.getVm(machineId);
        if (vm != null) {
            vmService.updateVmStatus(vm, vmStatus);
        }
    }

    private void terminateTaskAndNonProcessedItems(AgentTask agentTask, String reason) {
        // The default FAILED status is the one used when a batch fails during dispatch.
        terminateTaskAndNonProcessedItems(agentTask, reason, AgentTaskItemStatus.FAILED);
    }

    private void terminateTaskAndNonProcessedItems(AgentTask agentTask, String reason, AgentTaskItemStatus itemsStatus) {
        // The cache entries are removed before the service call, so they are gone even if the
        // termination itself throws.
        agentTasksProcessingCache.removeAll(agentTask.getId());
        activityService.terminateNonProcessedAgentTaskItems(agentTask.getId(), reason, itemsStatus);
    }

    /**
     * Builds a REGISTER activity for this one endpoint and agent, starting after the package's
     * orchestration delay and run as the user who created the original activity. For example, a
     * delay of 30 seconds schedules it 30000 ms from now. It throws IllegalStateException when the
     * activity or its creator cannot be found.
     */
    private void scheduleFollowUpRegisterTask(AgentTaskItem agentTaskItem) {
        AgentPackage agentPackage = agentTaskItem.getAgentPackage();
        Agent agent = agentPackage.getAgent();

        String agentDisplayName = toolVersionService.readByNameAndVersion(agent.getName(), agent.getVersion()).getDisplayName();
        EndpointServer endpointServer = agentTaskItem.getEndpointServer();
        AgentTask task = agentTaskItem.getTask();

        Activity activity = activityService.getActivityByTaskId(task.getId());

        if (activity == null) {
            logger.error("Failed to create a Register task for {} with machine {} to back-end {}.", agentDisplayName, endpointServer.getIps(), agentPackage.getBackend().getIps());
            throw new IllegalStateException("Task " + task + " doesn't have an activity");
        }

        AppUser createUser = userReaderService.readById(activity.getCreateUser().getId(), false);

        if (createUser == null) {
            logger.error("Failed to create a Register task for {} with machine {} to back-end {}.", agentDisplayName, endpointServer.getIps(), agentPackage.getBackend().getIps());
            throw new IllegalStateException("Task " + activity + " doesn't have an activity");
        }

        // Single-entry structures, shaped to fit scheduleRegisterActivity, which can handle many
        // servers and agents.
        Multimap<Long, Agent> endpointServerIdToAgent = ArrayListMultimap.create();
        endpointServerIdToAgent.put(endpointServer.getId(), agent);

        Map<Agent, Long> agentToPackageId = new HashMap<>();
        agentToPackageId.put(agent, agentPackage.getId());

        Date startTime = new Date(System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(agentPackage.getOrchestrationDelayInSecs()));

        logger.info("Creating a Register task for {} with machine {} to back-end {}. Schedule for {}", agentDisplayName, endpointServer.getIps(), agentPackage.getBackend().getIps(), startTime);
        scheduleRegisterActivity(endpointServerIdToAgent, agentToPackageId, startTime, createUser);
    }

    /**
     * Creates one REGISTER command per server id, each filtering on that single id with its
     * distinct agents. All commands go into one runnable that the TaskScheduler fires once at
     * startTime.
     */
    private void scheduleRegisterActivity(Multimap<Long, Agent> endpointServerIdToAgent, Map<Agent, Long> agentToPackageId, Date startTime, AppUser appUser) {
        List<ActivityCommand> commands = new ArrayList<>();

        for (Long serverId : endpointServerIdToAgent.keySet()) {
            Set<Agent> set = getAgents(endpointServerIdToAgent, serverId);
            commands.add(new AgentActivityCommand(AgentTaskAction.REGISTER, getFilterByIds(Collections.singletonList(serverId)), set, agentToPackageId));
        }

        taskScheduler.schedule(createRunnable(commands.toArray(new ActivityCommand[0]), appUser), startTime);
    }

    private Set<Agent> getAgents(Multimap<Long, Agent> endpointServerIdToAgent, Long serverId) {
        // Copying into a set drops repeated agents listed for the same server.
        return new HashSet<>(endpointServerIdToAgent.get(serverId));
    }

    /**
     * A follow up activity should be created if:
     * - A Start task has finished successfully
     * - The backend definition exists
     * - The machine isn't already registered to a backend
     * - There isn't any none finished task of type Start\Remove for the same machine and agent
     */
    private void createFollowUpActivityIfNeeded(AgentTaskItem agentTaskItem) {
        AgentTask agentTask = agentTaskItem.getTask();

        //Case where Start finished successfully
        if (!AgentTaskItemStatus.DONE.equals(agentTaskItem.getStatus())) {
            return;
        }

        AgentPackage agentPackage = agentTaskItem.getAgentPackage();
        Agent agentFromAgentTaskItem = agentTaskItem.getAgent();
        EndpointServer endpointServer = agentTaskItem.getEndpointServer();

        // The checks short-circuit in this order, so the service lookups for registration and
        // pending tasks run only for START items with a usable backend.
        if (AgentTaskAction.START.equals(agentTask.getAction())
                && hasValidBackend(agentPackage)
                && !isRegisteredToABackend(endpointServer, agentFromAgentTaskItem)
                && !hasNewerStartOrRemoveTasks(endpointServer, agentFromAgentTaskItem)) {

            scheduleFollowUpRegisterTask(agentTaskItem);
        }
    }

    private boolean hasNewerStartOrRemoveTasks(EndpointServer endpointServer, Agent agentFromAgentTaskItem) {
        // True when the same server and agent still have any unfinished START or REMOVE item, in
        // which case no REGISTER is scheduled.
        List<AgentTaskItem> relevaneItems = activityService.findNoneFinishedStartOrRemoveItemForServerAndAgent(endpointServer, agentFromAgentTaskItem);

        return !relevaneItems.isEmpty();
    }

    private boolean isRegisteredToABackend(EndpointServer endpointServer, Agent agent) {
        return activityService.isAgentOnServerRegisteredToABackend(endpointServer, agent);
    }

    private boolean hasValidBackend(AgentPackage agentPackage) {
        // A backend counts as valid only when the package, its orchestration script and its
        // backend all exist and the backend has at least one IP.
        return agentPackage != null && agentPackage.getOrchestrationScript() != null && agentPackage.getBackend() != null &&
                CollectionUtils.isNotEmpty(agentPackage.getBackend().getIps());
    }

    //Runnable to run in Async session
    private Runnable createRunnable(final ActivityCommand[] commands, final AppUser creator) {
        // Runs later on a scheduler thread, so it signs in as the creator through invokeSecured.
        // Permission and Branovia exceptions are logged as warnings, and any other exception
        // leaves the callback.
        return () -> {
            UserLoginTemplate.SecurityTemplateCallback<Void> callback = () -> {
                try {
                    activityService.createActivity(commands);
                    eventGenerator.modelChanged(RefreshEventType.ACTIVITY_CREATED);
                } catch (PermissionException | BranoviaException ex) {
                    logger.warn("Failed to create create activity", ex);
                }
                return null;
            };

            userLoginTemplate.invokeSecured(callback, creator);
        };
    }

    /**
     * Cancels each task the activity service reports as incomplete, logging per-task failures and
     * moving on. It then cancels any remaining UNKNOWN or QUEUED items by query. Unlike the other
     * termination paths, it neither clears the processing cache nor publishes refresh events.
     */
    public void failAllRunningTasksFromPreviousRunIfExists() {
        List<AgentTask> tasks = activityService.getAllAgentTasksWhichDidntCompleteYet();
        logger.debug("Failing {} running tasks from previous run", tasks.size());
        String failReason = Messages.message("system_fail_tasks_from_last_run");
        for (AgentTask task : tasks) {
            try {
                activityService.terminateNonProcessedAgentTaskItems(task.getId(), failReason, AgentTaskItemStatus.CANCELLED);
            } catch (Exception e) {
                logger.error("An error has occurred while terminating task '" + task.getId() + "'", e);
            }
        }

        activityService.terminateNonProcessedAgentTaskItemsByQuery(UNKNOWN_AND_QUEUED_QRY, failReason, AgentTaskItemStatus.CANCELLED);
    }

    private Filter getFilterByIds(Collection<Long> ids) {
        // Joins the ids with commas inside an $in filter. For example, ids 3 and 5 give
        // {"id":{"$in":[3,5]}}, and an empty collection gives an empty list.
        return new Filter("{\"id\":{\"$in\":[" + StringUtils.join(ids, ',') + "]}}");
    }

}

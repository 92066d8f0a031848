package com.branovia.vmanage.server.service;

import com.branovia.core.activities.services.ActivityService;
import com.branovia.core.activities.services.AgentTaskItemService;
import com.branovia.model.AgentTask;
import com.branovia.model.AgentTaskStatusCounter;
import com.branovia.model.shared.AgentTaskStatus;
import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.vmanage.server.client.events.RefreshEvent;

import java.util.LinkedHashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Brings the status of the agent tasks an activity-task refresh event names up to date before the
 * event reaches the clients: a task still marked in progress whose items have all finished is set
 * back to no status, so that it no longer counts among the running tasks.
 */
@Service
public class AgentTaskStatusUpdaterService {

    private static final Logger logger = LoggerFactory.getLogger(AgentTaskStatusUpdaterService.class);

    @Autowired
    private AgentTaskItemService agentTaskItemService;

    @Autowired
    private ActivityService activityService;

    /**
     * The event's added and changed task ids are looked at; an event without details names none.
     */
    public void updateRefreshActivityTaskEvent(RefreshEvent event) {
        RefreshEventDetails details = event.getDetails();
        if (details == null) {
            return;
        }
        // A task that is both added and changed is checked once. getAdded and getChanged must not
        // be null, as the set constructor and addAll reject null.
        Set<Long> taskIds = new LinkedHashSet<>(details.getAdded());
        taskIds.addAll(details.getChanged());
        for (Long taskId : taskIds) {
            AgentTask task = agentTaskItemService.getAgentTask(taskId, false);
            // Only tasks still IN_PROGRESS are touched; an id with no task is skipped.
            if (task != null && AgentTaskStatus.IN_PROGRESS.equals(task.getAgentTaskStatus()) && allItemsFinished(task)) {
                logger.debug("Agent task {} has no unfinished item left; no longer in progress", taskId);
                activityService.setAgentTaskStatus(task, AgentTaskStatus.NONE);
            }
        }
    }

    private boolean allItemsFinished(AgentTask task) {
        for (AgentTaskStatusCounter counter : agentTaskItemService.getAgentTaskStatusCounterByAgentTask(task)) {
            // Counters at zero are ignored whatever their status. A task with no counters, or only
            // empty ones, counts as finished.
            if (counter.getCounter() > 0 && !counter.getAgentTaskItemStatus().isFinished()) {
                return false;
            }
        }
        return true;
    }
}

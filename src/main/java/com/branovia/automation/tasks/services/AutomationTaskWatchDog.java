/*
 * Keeps one pending timeout per agent task item in a concurrent map keyed by item id and scheduled
 * on the Spring TaskScheduler. removeWatchDogTaskConfig cancels the timeout once the item is
 * handled elsewhere. If the timeout fires first, onTimeout claims the watch from the map, reads
 * the item as the system user and, when it is still unfinished, fails it if configured and calls
 * the notifier. Both paths remove the map entry, so only the first of them acts.
 */
package com.branovia.automation.tasks.services;

import com.branovia.automation.tasks.utils.AutomationTaskWatchDogTaskConfig;
import com.branovia.core.activities.services.ActivityService;
import com.branovia.core.localization.services.Messages;
import com.branovia.event.AsyncContext;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Service;

/**
 * Watches agent task items that must complete within a time: when the time is up and the item has
 * not finished, the item is failed (if its config says so) and the config's notifier is told.
 */
@Service
public class AutomationTaskWatchDog {

    private static final Logger logger = LoggerFactory.getLogger(AutomationTaskWatchDog.class);

    @Autowired
    private TaskScheduler taskScheduler;

    @Autowired
    private ActivityService activityService;

    @Autowired
    private AsyncContext asyncContext;

    private final Map<Long, Watch> watches = new ConcurrentHashMap<>();

    /**
     * Starts watching the item, the time counting from now; an item already watched keeps its
     * watch.
     *
     * @return whether a new watch was started
     */
    public boolean watchTaskIfNotAlreadyWatched(Long agentTaskItemId, long completionTimeout,
            boolean failUnfinishedUnconditionally, Consumer<Long> timeoutNotifier) {
        AutomationTaskWatchDogTaskConfig config = new AutomationTaskWatchDogTaskConfig(completionTimeout,
                failUnfinishedUnconditionally, timeoutNotifier);
        Watch watch = new Watch(config);
        // putIfAbsent checks and inserts atomically, so concurrent calls for one item start a
        // single watch; the losing Watch is dropped before anything is scheduled.
        if (watches.putIfAbsent(agentTaskItemId, watch) != null) {
            return false;
        }
        // The future is set after the entry is published, so a remove in between cancels nothing,
        // and the later run returns because its entry is gone. A timeout of 30000 fires 30 s from
        // now.
        watch.future = taskScheduler.schedule(() -> onTimeout(agentTaskItemId, watch),
                new Date(System.currentTimeMillis() + completionTimeout));
        return true;
    }

    /**
     * Stops watching the item.
     *
     * @return the config it was watched with, or null when it was not watched
     */
    public AutomationTaskWatchDogTaskConfig removeWatchDogTaskConfig(Long agentTaskItemId) {
        Watch watch = watches.remove(agentTaskItemId);
        if (watch == null) {
            return null;
        }
        if (watch.future != null) {
            watch.future.cancel(false);
        }
        return watch.config;
    }

    private void onTimeout(Long agentTaskItemId, Watch watch) {
        // Removing only this exact Watch keeps a stale run from claiming a newer watch started for
        // the same item.
        if (!watches.remove(agentTaskItemId, watch)) {
            return;
        }
        asyncContext.runAsSystemUser(() -> {
            List<AgentTaskItem> items = activityService.getAgentTaskItemsByFilter(
                    new JsonQuery(new Filter("{\"id\":" + agentTaskItemId + "}")));
            // A deleted item, or one already finished, needs nothing more.
            if (items.isEmpty() || items.get(0).getStatus().isFinished()) {
                return;
            }
            AgentTaskItem item = items.get(0);
            // toSeconds truncates: 1500 ms is logged and reported as 1 s.
            long seconds = TimeUnit.MILLISECONDS.toSeconds(watch.config.getCompletionTimeout());
            logger.info("Agent task item {} did not complete within {} s", agentTaskItemId, seconds);
            if (watch.config.isFailUnfinishedUnconditionally()) {
                activityService.updateAgentTaskItemStatus(agentTaskItemId, item.getEndpointServer(),
                        AgentTaskItemStatus.FAILED, Messages.message("automation_task_completion_timeout", seconds));
            }
            // The notifier is told whether or not the item was failed.
            if (watch.config.getTimeoutNotifier() != null) {
                watch.config.getTimeoutNotifier().accept(agentTaskItemId);
            }
        });
    }

    private static final class Watch {

        private final AutomationTaskWatchDogTaskConfig config;

        /**
         * volatile because it is written by the thread that schedules and read by whichever thread
         * removes the watch.
         */
        private volatile ScheduledFuture<?> future;

        private Watch(AutomationTaskWatchDogTaskConfig config) {
            this.config = config;
        }
    }
}

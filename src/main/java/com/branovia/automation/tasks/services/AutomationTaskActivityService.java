package com.branovia.automation.tasks.services;

import com.branovia.automation.tasks.entities.AutomationTaskActivity;
import com.branovia.model.AgentTaskItem;

import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores what the servers gave back for the automation tasks they ran. An item that ran no
 * automation task has no run to update; its results are left alone.
 */
@Service
public class AutomationTaskActivityService {

    private static final Logger logger = LoggerFactory.getLogger(AutomationTaskActivityService.class);

    @PersistenceContext
    private EntityManager entityManager;

    @Transactional
    public void findByAgentTaskItemAndUpdate(AgentTaskItem agentTaskItem, Long exitCode, String output) {
        // The item must not be null; only its id is used.
        findByAgentTaskItemAndUpdate(agentTaskItem.getId(), exitCode, output);
    }

    /**
     * Stores the exit code (null when the run failed before giving one) and the output, or the
     * error, of the item's run.
     */
    @Transactional
    public void findByAgentTaskItemAndUpdate(Long agentTaskItemId, Long exitCode, String output) {
        // An item with no run is a normal case, so it is logged at trace level and not treated as
        // an error.
        AutomationTaskActivity activity = findByAgentTaskItem(agentTaskItemId);
        if (activity == null) {
            logger.trace("Agent task item {} ran no automation task", agentTaskItemId);
            return;
        }
        activity.setExitCode(exitCode);
        activity.setOutput(output);
        // There is no explicit save: the activity is managed in this transaction, so its changes
        // are written on commit.
        activity.setUpdateDate(new Date());
    }

    /**
     * Stores the output of the item's run, fetched from the server after the run.
     */
    @Transactional
    public void updateOutput(String output, Long agentTaskItemId) {
        // Unlike findByAgentTaskItemAndUpdate, this leaves the exit code as it was.
        AutomationTaskActivity activity = findByAgentTaskItem(agentTaskItemId);
        if (activity == null) {
            logger.trace("Agent task item {} ran no automation task", agentTaskItemId);
            return;
        }
        activity.setOutput(output);
        activity.setUpdateDate(new Date());
    }

    private AutomationTaskActivity findByAgentTaskItem(Long agentTaskItemId) {
        // A null id matches no run, so both updates do nothing for it.
        if (agentTaskItemId == null) {
            return null;
        }
        List<AutomationTaskActivity> activities = entityManager
                .createQuery("select a from AutomationTaskActivity a where a.agentTaskItemId = :id", AutomationTaskActivity.class)
                .setParameter("id", agentTaskItemId)
                .getResultList();
        // Only one run per item is updated: the first one the query returns.
        return activities.isEmpty() ? null : activities.get(0);
    }
}

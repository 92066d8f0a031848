package com.branovia.patchgovernance.services;

import com.branovia.model.AgentTaskItem;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Follows the task items that run for the execution of a remediation plan.
 */
@Service
public class RemediationPlanExecutionContextService {

    private static final Logger logger = LoggerFactory.getLogger(RemediationPlanExecutionContextService.class);

    /**
     * Moves the execution contexts of the items just handed to the execution server from waiting
     * to running. This server starts no remediation plan executions (their executor is not part of
     * it), so no item belongs to one and nothing changes.
     */
    public void changeTypeForProcessedTaskItems(List<AgentTaskItem> processedItems) {
        // Only logs, and the list is left as it is. processedItems must not be null, since size()
        // is called on it.
        logger.trace("{} processed items, none of a remediation plan execution", processedItems.size());
    }
}

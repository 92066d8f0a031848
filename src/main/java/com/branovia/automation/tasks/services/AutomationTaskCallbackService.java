package com.branovia.automation.tasks.services;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Hands the output of an automation task's script, once fetched from the server, to whoever
 * started the task and waits for it. The automation tasks of this server are started by users,
 * who read the output from the task's run; no one else waits for it.
 */
@Service
public class AutomationTaskCallbackService {

    private static final Logger logger = LoggerFactory.getLogger(AutomationTaskCallbackService.class);

    /**
     * Only the output's length is logged (0 for null). Nothing is handed on, since no caller of
     * this server waits for the output.
     */
    public void onFileOutput(Long agentTaskItemId, String output) {
        logger.debug("Output of the automation task of item {} fetched ({} characters)", agentTaskItemId,
                output == null ? 0 : output.length());
    }
}

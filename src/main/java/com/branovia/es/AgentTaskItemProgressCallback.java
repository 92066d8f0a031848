package com.branovia.es;

import com.branovia.model.AgentTaskItem;
import com.branovia.vlink.VlinkProtocol;

/**
 * What the execution server reports about the items it runs.
 */
public interface AgentTaskItemProgressCallback {

    /**
     * The item's new status (with its error and, when it changed, the machine's status on its
     * endpoint server).
     */
    void onAgentTaskItemUpdated(AgentTaskItem detachedAgentTaskItem);

    /**
     * The result of the verification script the item ran.
     */
    void onVerificationScriptUpdate(VlinkProtocol.RunnableResult result, AgentTaskItem agentTaskItem);

    /**
     * The result of the automation task the item ran.
     */
    void onAutomationTaskUpdate(VlinkProtocol.RunnableResult result, AgentTaskItem detachedAgentTaskItem);
}

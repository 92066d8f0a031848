/*
 * Carries one activity as a row of the activities table: the action name, text about the servers
 * it covers, progress counts, who started it, and its create and end dates. It extends
 * CBaseEntity, so the row also has that class's id, cluster and datacenter name. Every field is a
 * plain value with a getter and setter.
 */
package com.branovia.vmanage.server.client.model;

import java.util.Date;

/**
 * An activity task, as a row of the activities table.
 */
public class CAgentTaskActivities extends CBaseEntity {

    private static final long serialVersionUID = 1L;

    private String actionName;
    private String serversDetails;
    private String serversNamesDetails;
    /**
     * Set apart from the two detail strings; nothing here keeps the count in step with them, and
     * it is 0 until set.
     */
    private int numberOfServers;
    private boolean allOthersWereDeleted;
    /**
     * Starts null, so a reader must check it before calling its total methods.
     */
    private CAgentTaskProgress agentTaskProgress;
    private String initiatedBy;
    private Date createDate;
    /**
     * Starts null like createDate; both dates are stored by reference, not copied.
     */
    private Date endDate;

    public CAgentTaskActivities() {
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public String getServersDetails() {
        return serversDetails;
    }

    public void setServersDetails(String serversDetails) {
        this.serversDetails = serversDetails;
    }

    public String getServersNamesDetails() {
        return serversNamesDetails;
    }

    public void setServersNamesDetails(String serversNamesDetails) {
        this.serversNamesDetails = serversNamesDetails;
    }

    public int getNumberOfServers() {
        return numberOfServers;
    }

    public void setNumberOfServers(int numberOfServers) {
        this.numberOfServers = numberOfServers;
    }

    public boolean isAllOthersWereDeleted() {
        return allOthersWereDeleted;
    }

    public void setAllOthersWereDeleted(boolean allOthersWereDeleted) {
        this.allOthersWereDeleted = allOthersWereDeleted;
    }

    public CAgentTaskProgress getAgentTaskProgress() {
        return agentTaskProgress;
    }

    public void setAgentTaskProgress(CAgentTaskProgress agentTaskProgress) {
        this.agentTaskProgress = agentTaskProgress;
    }

    public String getInitiatedBy() {
        return initiatedBy;
    }

    public void setInitiatedBy(String initiatedBy) {
        this.initiatedBy = initiatedBy;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}

/*
 * Carries one item of an activity as a table row: the target server under several identifiers, the
 * job, tool and package name, the item status, three dates and any error text. It extends
 * CBaseEntity for the id, cluster and datacenter. Each field has a plain getter and setter; none
 * is computed from another.
 */
package com.branovia.vmanage.server.client.model;

import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.model.shared.MachineId;
import com.branovia.vmanage.server.shared.Tool;

import java.util.Date;

/**
 * One item of an activity: the action done on one server, as a row of the jobs tables.
 */
public class CAgentTaskElement extends CBaseEntity {

    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * Kept as text; nothing here parses or checks the address.
     */
    private String ip;
    private String serverDescription;
    /**
     * name, serverName, target and targetMachineId are each set on their own; no method fills one
     * from another.
     */
    private String serverName;
    private String target;
    private MachineId targetMachineId;
    private String ticketId;
    private String initiatedBy;
    /**
     * A Long rather than long, so it can stay null when no job id was set.
     */
    private Long jobId;
    private Tool tool;
    private String packageName;
    /**
     * Starts null; the row has no status until setStatus is called.
     */
    private AgentTaskItemStatus status;
    /**
     * The three dates are independent and may each stay null; no setter compares them, so their
     * order is up to the caller.
     */
    private Date createDate;
    private Date startDate;
    private Date endDate;
    /**
     * Free text; null until set.
     */
    private String errorData;

    /**
     * GWT RPC needs this no-argument constructor to rebuild the row; every object field starts
     * null.
     */
    public CAgentTaskElement() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getServerDescription() {
        return serverDescription;
    }

    public void setServerDescription(String serverDescription) {
        this.serverDescription = serverDescription;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public MachineId getTargetMachineId() {
        return targetMachineId;
    }

    public void setTargetMachineId(MachineId targetMachineId) {
        this.targetMachineId = targetMachineId;
    }

    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public String getInitiatedBy() {
        return initiatedBy;
    }

    public void setInitiatedBy(String initiatedBy) {
        this.initiatedBy = initiatedBy;
    }

    public Long getJobId() {
        return jobId;
    }

    public void setJobId(Long jobId) {
        this.jobId = jobId;
    }

    public Tool getTool() {
        return tool;
    }

    public void setTool(Tool tool) {
        this.tool = tool;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public AgentTaskItemStatus getStatus() {
        return status;
    }

    public void setStatus(AgentTaskItemStatus status) {
        this.status = status;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getErrorData() {
        return errorData;
    }

    public void setErrorData(String errorData) {
        this.errorData = errorData;
    }
}

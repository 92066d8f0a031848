/*
 * Persists one per-server unit of an agent task as a JPA entity in the agenttaskitem table, with
 * lazy links to its task, its server, an agent package and a verification script. The agent is
 * kept as two plain string columns and rebuilt on read. getAgent prefers those columns and falls
 * back to the package's agent. The machine identity is flattened into three nullable columns by
 * setMachineId and put back together by getMachineId. Status and failure reason are stored by enum
 * constant name, so renaming a constant leaves saved rows that no longer map on load.
 */
package com.branovia.model;

import com.branovia.core.agents.entities.Agent;
import com.branovia.management.entities.VerificationScript;
import com.branovia.model.shared.AgentTaskItemFailureReason;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.model.shared.MachineId;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The part of an agent task that runs on one server, with its status and result. The server
 * reference becomes null when the server is removed; the user is the name of the user who started
 * the activity.
 */
@Entity
@Table(name = "agenttaskitem")
public class AgentTaskItem {

    /**
     * The database's identity column assigns this on insert; it stays null until the item is first
     * persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Lazy many-to-one: the task row is loaded on first access rather than with the item, through
     * the agenttask_id join column.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "agenttask_id")
    private AgentTask task;

    /**
     * Also lazy; this endpointserver_id column is the one the EndpointServer formula searches to
     * find a server's newest item by highest id.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "endpointserver_id")
    private EndpointServer endpointServer;

    /**
     * With agentVersion, this is the agent recorded directly on the item; getItemAgent treats a
     * null name as no agent, whatever the version holds.
     */
    private String agentName;

    private String agentVersion;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "agentpackage_id")
    private AgentPackage agentPackage;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "verificationscript_id")
    private VerificationScript verificationScript;

    /**
     * Exposed as getStatus and setStatus. The annotations sit on fields, so JPA uses field access
     * and the column follows this field's name, which the EndpointServer formula queries as
     * agenttaskitemstatus.
     */
    @Enumerated(EnumType.STRING)
    private AgentTaskItemStatus agentTaskItemStatus;

    private String errorData;

    @Enumerated(EnumType.STRING)
    private AgentTaskItemFailureReason failureReason;

    /**
     * Holds the user's name as text rather than a link to an AppUser row, so no foreign key ties
     * it to appuser.
     */
    @Column(name = "username")
    private String user;

    private Long backendId;

    /**
     * First of the three columns that setMachineId writes together and getMachineId reads back;
     * they have no setters of their own.
     */
    private String machineUuid;

    private String machineDiscoverySourceName;

    private String machineCoreServerId;

    @Temporal(TemporalType.TIMESTAMP)
    private Date createDate;

    @Temporal(TemporalType.TIMESTAMP)
    private Date startDate;

    @Temporal(TemporalType.TIMESTAMP)
    private Date startUntil;

    @Temporal(TemporalType.TIMESTAMP)
    private Date endDate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public AgentTask getTask() {
        return task;
    }

    public void setTask(AgentTask task) {
        this.task = task;
    }

    public EndpointServer getEndpointServer() {
        return endpointServer;
    }

    public void setEndpointServer(EndpointServer endpointServer) {
        this.endpointServer = endpointServer;
    }

    public String getAgentName() {
        return agentName;
    }

    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    public String getAgentVersion() {
        return agentVersion;
    }

    public void setAgentVersion(String agentVersion) {
        this.agentVersion = agentVersion;
    }

    /**
     * The agent the item runs for, or null for an item of no agent.
     */
    public Agent getItemAgent() {
        // Builds a fresh Agent on every call, so changing the returned object does not change the
        // stored columns; use setAgentName and setAgentVersion instead.
        return agentName == null ? null : new Agent(agentName, agentVersion);
    }

    /**
     * The agent of the item, or else the agent of its package.
     */
    public Agent getAgent() {
        // Example: name "a" gives Agent("a", version) even when a package is set; a null name with
        // a package present gives the package's agent, loading it lazily; both null gives null.
        Agent agent = getItemAgent();
        if (agent == null && agentPackage != null) {
            agent = agentPackage.getAgent();
        }
        return agent;
    }

    public AgentPackage getAgentPackage() {
        return agentPackage;
    }

    public void setAgentPackage(AgentPackage agentPackage) {
        this.agentPackage = agentPackage;
    }

    public VerificationScript getVerificationScript() {
        return verificationScript;
    }

    public void setVerificationScript(VerificationScript verificationScript) {
        this.verificationScript = verificationScript;
    }

    public AgentTaskItemStatus getStatus() {
        return agentTaskItemStatus;
    }

    public void setStatus(AgentTaskItemStatus status) {
        this.agentTaskItemStatus = status;
    }

    public String getErrorData() {
        return errorData;
    }

    public void setErrorData(String errorData) {
        this.errorData = errorData;
    }

    public AgentTaskItemFailureReason getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(AgentTaskItemFailureReason failureReason) {
        this.failureReason = failureReason;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public Long getBackendId() {
        return backendId;
    }

    public void setBackendId(Long backendId) {
        this.backendId = backendId;
    }

    /**
     * The machine the item ran on as the execution server named it, or null when not known.
     */
    public MachineId getMachineId() {
        // The identity counts as absent only when all three are null. A single set part, such as
        // just a core server id, still yields a MachineId with the other two null.
        if (machineUuid == null && machineDiscoverySourceName == null && machineCoreServerId == null) {
            return null;
        }
        return MachineId.create(machineUuid, machineDiscoverySourceName, machineCoreServerId);
    }

    public void setMachineId(MachineId machineId) {
        // A null argument clears all three columns, so getMachineId then returns null.
        this.machineUuid = machineId == null ? null : machineId.getUuid();
        this.machineDiscoverySourceName = machineId == null ? null : machineId.getDiscoverySourceName();
        this.machineCoreServerId = machineId == null ? null : machineId.getCoreServerId();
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

    public Date getStartUntil() {
        return startUntil;
    }

    public void setStartUntil(Date startUntil) {
        this.startUntil = startUntil;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}

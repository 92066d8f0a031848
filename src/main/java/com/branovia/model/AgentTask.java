/*
 * JPA entity for the agenttask table: one action of an activity with its status, the agent name
 * and version it concerns, a command id, creation and end times, and its per-server items. It owns
 * the link to Activity, so the activity_id column is written from setActivity. The items list is
 * the inverse side of AgentTaskItem.task and is read ordered by id. Action and status are stored
 * by enum constant name.
 */
package com.branovia.model;

import com.branovia.model.shared.AgentTaskAction;
import com.branovia.model.shared.AgentTaskStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * One action of an activity (for an agent, known by its name and version, or for the connector
 * or the server itself), with one item per server it runs on.
 */
@Entity
@Table(name = "agenttask")
public class AgentTask {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Owning side of Activity.tasks; setting only this leaves an already loaded Activity's list
     * unchanged until it is reloaded or the task is also added to it.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "activity_id")
    private Activity activity;

    /**
     * Stored by constant name, so renaming an AgentTaskAction constant leaves existing rows
     * unreadable.
     */
    @Enumerated(EnumType.STRING)
    private AgentTaskAction action;

    /**
     * Stored by constant name as well; the status changes only through its setter.
     */
    @Enumerated(EnumType.STRING)
    private AgentTaskStatus agentTaskStatus;

    /**
     * Plain columns rather than an association, so no Agent object is built from them here, unlike
     * AgentPackage.getAgent.
     */
    private String agentName;

    private String agentVersion;

    private Long commandId;

    @Temporal(TemporalType.TIMESTAMP)
    private Date createDate;

    /**
     * Nothing in the entity sets the end time; it stays null until a caller sets it.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date endDate;

    /**
     * Inverse side with no cascade and no setter: items are persisted on their own, and their task
     * field writes the link.
     */
    @OneToMany(mappedBy = "task")
    @OrderBy("id")
    private List<AgentTaskItem> items = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public AgentTaskAction getAction() {
        return action;
    }

    public void setAction(AgentTaskAction action) {
        this.action = action;
    }

    public AgentTaskStatus getAgentTaskStatus() {
        return agentTaskStatus;
    }

    public void setAgentTaskStatus(AgentTaskStatus agentTaskStatus) {
        this.agentTaskStatus = agentTaskStatus;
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

    public Long getCommandId() {
        return commandId;
    }

    public void setCommandId(Long commandId) {
        this.commandId = commandId;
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

    public List<AgentTaskItem> getItems() {
        return items;
    }

    @Override
    public String toString() {
        // Uses only the id, so printing never loads the lazy activity or the items.
        return "Task " + id;
    }
}

/*
 * A JPA entity for the automationtaskactivity table with an identity-generated id. Each row
 * records one automation run on an agent task item and is filled in with the exit code, output and
 * update date when results come back.
 */
package com.branovia.automation.tasks.entities;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The run of an automation task on one server, through one agent task item: the exit code and
 * output the server gave back.
 */
@Entity
@Table(name = "automationtaskactivity")
public class AutomationTaskActivity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * A plain id column, not a relation; the row is found by comparing this value, and only the
     * first match is used.
     */
    private Long agentTaskItemId;

    /**
     * Left null when the run failed before giving an exit code.
     */
    private Long exitCode;

    private String output;

    @Temporal(TemporalType.TIMESTAMP)
    private Date updateDate;

    public Long getId() {
        return id;
    }

    public Long getAgentTaskItemId() {
        return agentTaskItemId;
    }

    public void setAgentTaskItemId(Long agentTaskItemId) {
        this.agentTaskItemId = agentTaskItemId;
    }

    public Long getExitCode() {
        return exitCode;
    }

    public void setExitCode(Long exitCode) {
        this.exitCode = exitCode;
    }

    public String getOutput() {
        return output;
    }

    public void setOutput(String output) {
        this.output = output;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }
}

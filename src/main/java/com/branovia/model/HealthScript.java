/*
 * Stores a library health script as a JPA entity, holding its text, file name, operating system,
 * editing user and update time. The agent is kept as two plain columns, which getAgent combines
 * into an Agent and setAgent splits back. The package links are the inverse side of
 * AgentPackageHealthScript's healthTestScript field, so that side decides what is written.
 */
package com.branovia.model;

import com.branovia.core.agents.entities.Agent;
import com.branovia.model.shared.VariableOsType;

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
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A health test script of the library, for one agent (its name and version) and one operating
 * system; packages attach it through AgentPackageHealthScript.
 */
@Entity
@Table(name = "healthscript")
public class HealthScript {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private String comment;

    private String content;

    private String fileName;

    /**
     * The os is stored by constant name, so renaming a VariableOsType constant leaves existing
     * rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    private VariableOsType os;

    private String agentName;

    private String agentVersion;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "appuser_id")
    private AppUser user;

    /**
     * TIMESTAMP keeps both the date and the time of day.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date updateDate;

    /**
     * No cascade is set, so these link rows are neither saved nor removed with the script. Adding
     * to this list alone writes no link; the link row's healthTestScript must be set instead.
     */
    @OneToMany(mappedBy = "healthTestScript")
    private List<AgentPackageHealthScript> agentPackageHealthScripts = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public VariableOsType getOs() {
        return os;
    }

    public void setOs(VariableOsType os) {
        this.os = os;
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
     * The agent the script is for.
     */
    public Agent getAgent() {
        // An agent exists only when agentName is set. A version without a name gives null, while a
        // name without a version gives Agent(name, null). A fresh Agent is built on each call, so
        // editing it changes nothing stored.
        return agentName == null ? null : new Agent(agentName, agentVersion);
    }

    public void setAgent(Agent agent) {
        // A null agent clears both columns; otherwise both are copied from the agent together.
        this.agentName = agent == null ? null : agent.getName();
        this.agentVersion = agent == null ? null : agent.getVersion();
    }

    public AppUser getUser() {
        return user;
    }

    public void setUser(AppUser user) {
        this.user = user;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    /**
     * Returns the live list, and there is no setter for it.
     */
    public List<AgentPackageHealthScript> getAgentPackageHealthScripts() {
        return agentPackageHealthScripts;
    }
}

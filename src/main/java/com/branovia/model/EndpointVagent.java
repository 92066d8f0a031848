package com.branovia.model;

import com.branovia.core.agents.entities.Agent;
import com.branovia.model.shared.AgentStatus;
import com.branovia.model.shared.EndpointVagentStatus;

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

/**
 * An agent installed on a server: the agent (its name and version), the management package it
 * runs and the state the server reports for it. The package's full name is kept as well, for an
 * installation whose package is gone.
 */
@Entity
@Table(name = "endpointvagent")
public class EndpointVagent {

    /**
     * Generated by the database on insert, so it stays null until the entity is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "endpointserver_id")
    private EndpointServer endpointServer;

    /** The agent's name. */
    private String name;

    /** The agent's version. */
    private String version;

    /**
     * May be null while the package name fields still hold values; setting the package does not
     * update them, so callers keep the two in step.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "agentpackage_id")
    private AgentPackage agentPackage;

    /** The full name of the installed package. */
    private String packageName;

    /** The unique name of the installed package as the agent reports it. */
    private String packageUniqueName;

    /**
     * Stored by constant name, so renaming a constant orphans stored rows, while reordering
     * constants is harmless.
     */
    @Enumerated(EnumType.STRING)
    private EndpointVagentStatus status;

    @Enumerated(EnumType.STRING)
    private AgentStatus agentStatus;

    private String agentStatusMessage;

    public Long getId() {
        return id;
    }

    public EndpointServer getEndpointServer() {
        return endpointServer;
    }

    public void setEndpointServer(EndpointServer endpointServer) {
        this.endpointServer = endpointServer;
    }

    /**
     * The installed agent.
     */
    public Agent getAgent() {
        // A new Agent on each call; null whenever the name is null, even if a version is stored.
        return name == null ? null : new Agent(name, version);
    }

    public void setAgent(Agent agent) {
        // A null agent clears both name and version, so they are always set or cleared together.
        this.name = agent == null ? null : agent.getName();
        this.version = agent == null ? null : agent.getVersion();
    }

    public AgentPackage getAgentPackage() {
        return agentPackage;
    }

    public void setAgentPackage(AgentPackage agentPackage) {
        this.agentPackage = agentPackage;
    }

    /**
     * Backed by the field packageName, whose name sets the column, so renaming the field changes
     * the column.
     */
    public String getAgentPackageFullName() {
        return packageName;
    }

    public void setAgentPackageFullName(String agentPackageFullName) {
        this.packageName = agentPackageFullName;
    }

    public String getAgentPackageUniqueName() {
        return packageUniqueName;
    }

    public void setAgentPackageUniqueName(String agentPackageUniqueName) {
        this.packageUniqueName = agentPackageUniqueName;
    }

    public EndpointVagentStatus getStatus() {
        return status;
    }

    public void setStatus(EndpointVagentStatus status) {
        this.status = status;
    }

    public AgentStatus getAgentStatus() {
        return agentStatus;
    }

    public void setAgentStatus(AgentStatus agentStatus) {
        this.agentStatus = agentStatus;
    }

    public String getAgentStatusMessage() {
        return agentStatusMessage;
    }

    public void setAgentStatusMessage(String agentStatusMessage) {
        this.agentStatusMessage = agentStatusMessage;
    }
}

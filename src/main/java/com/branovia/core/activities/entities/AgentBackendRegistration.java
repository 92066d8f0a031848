/*
 * A JPA entity for the agentbackendregistration table that ties an endpoint server and an agent to
 * the back-end server and policy group the agent is registered under. The agent is named by name
 * and version strings rather than a relation. Rows are looked up by server id, agent name and
 * agent version together.
 */
package com.branovia.core.activities.entities;

import com.branovia.model.EndpointServer;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * The registration of an agent (by name and version) on a server with its back-end server, under
 * the back-end's policy groups; it exists from a successful Register until a Deregister.
 */
@Entity
@Table(name = "agentbackendregistration")
public class AgentBackendRegistration {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "endpointserver_id")
    private EndpointServer endpointServer;

    /**
     * Together with agentVersion this identifies the agent; both must match for a lookup to find
     * the row.
     */
    private String agentName;

    private String agentVersion;

    /**
     * Another EndpointServer, joined through backend_id; a row whose back-end is null counts as
     * not registered.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "backend_id")
    private EndpointServer backend;

    /**
     * Replaced on its own when only the groups change, leaving the back-end as it is.
     */
    private String backendPolicyGroup;

    public Long getId() {
        return id;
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

    public EndpointServer getBackend() {
        return backend;
    }

    public void setBackend(EndpointServer backend) {
        this.backend = backend;
    }

    public String getBackendPolicyGroup() {
        return backendPolicyGroup;
    }

    public void setBackendPolicyGroup(String backendPolicyGroup) {
        this.backendPolicyGroup = backendPolicyGroup;
    }
}

/*
 * Maps one row of endpointnativeagent: a native agent tied to the endpoint server it was found on.
 * It keeps the agent's name, version and status, its last discovery time and an ordered list of
 * observed properties. The properties are an element collection in their own table. Because this
 * entity owns them, they are saved and removed together with it.
 */
package com.branovia.management.agents.discovery.entities;

import com.branovia.model.EndpointServer;
import com.branovia.model.shared.EndpointVagentStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CollectionTable;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * An agent found installed on a server without being managed by this server (a native agent),
 * with the properties observed for it when it was last discovered.
 */
@Entity
@Table(name = "endpointnativeagent")
public class EndpointNativeAgent {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Required and lazy. Every native agent has a server, and that server is loaded only when it
     * is first read, which needs an open session.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "endpointserver_id", nullable = false)
    private EndpointServer endpointServer;

    private String name;

    private String version;

    /**
     * Stored as the constant's name, so renaming a constant of EndpointVagentStatus leaves
     * existing rows that use the old name unreadable.
     */
    @Enumerated(EnumType.STRING)
    private EndpointVagentStatus status;

    /**
     * Kept with both date and time.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastDiscovered;

    /**
     * Stored as rows of endpointnativeagent_property, joined by endpointnativeagent_id. The
     * propertyorder column keeps the list order, so the properties read back in the order they
     * were saved. The list starts empty, so a new agent holds an empty list rather than null.
     */
    @ElementCollection
    @CollectionTable(name = "endpointnativeagent_property", joinColumns = @JoinColumn(name = "endpointnativeagent_id"))
    @OrderColumn(name = "propertyorder")
    private List<ObservedProperty> observedProperties = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public EndpointServer getEndpointServer() {
        return endpointServer;
    }

    public void setEndpointServer(EndpointServer endpointServer) {
        this.endpointServer = endpointServer;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public EndpointVagentStatus getStatus() {
        return status;
    }

    public void setStatus(EndpointVagentStatus status) {
        this.status = status;
    }

    public Date getLastDiscovered() {
        return lastDiscovered;
    }

    public void setLastDiscovered(Date lastDiscovered) {
        this.lastDiscovered = lastDiscovered;
    }

    public List<ObservedProperty> getObservedProperties() {
        return observedProperties;
    }

    /**
     * Replaces the whole list. The stored properties follow the new list when the entity is saved.
     */
    public void setObservedProperties(List<ObservedProperty> observedProperties) {
        this.observedProperties = observedProperties;
    }
}

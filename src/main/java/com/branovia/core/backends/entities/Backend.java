package com.branovia.core.backends.entities;

import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.model.AppUser;
import com.branovia.model.EndpointServer;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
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
 * A backend (console of a tool): an instance of a backend plugin on one server, with the values
 * of the plugin's configuration variables. The values are kept encrypted as two JSON maps of
 * variable id to value: the arguments, where a secret variable (a password) that has a value
 * holds the password mask instead, and the secret arguments, the secret variables' values.
 */
@Entity
@Table(name = "backend")
public class Backend {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Backend names are unique across all servers and plugins.
     */
    @Column(nullable = false, unique = true)
    private String name;

    /**
     * Required. It is lazy, so the plugin and its image load only when used.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "backendplugin_id", nullable = false)
    private BackendPlugin plugin;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "endpointserver_id", nullable = false)
    private EndpointServer endpointServer;

    /**
     * JSON map of variable id to value; a secret variable with a value holds the password mask
     * here.
     */
    private SecureString arguments;

    /**
     * The secret variables' real values, kept apart from the masked arguments.
     */
    private SecureString secretArguments;

    /**
     * Optional, unlike the plugin and server.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "createdby_id")
    private AppUser createdBy;

    /** When a discovery of the backend last ended successfully. */
    @Temporal(TemporalType.TIMESTAMP)
    private Date discoveryDate;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BackendPlugin getPlugin() {
        return plugin;
    }

    public void setPlugin(BackendPlugin plugin) {
        this.plugin = plugin;
    }

    public EndpointServer getEndpointServer() {
        return endpointServer;
    }

    public void setEndpointServer(EndpointServer endpointServer) {
        this.endpointServer = endpointServer;
    }

    public SecureString getArguments() {
        return arguments;
    }

    public void setArguments(SecureString arguments) {
        this.arguments = arguments;
    }

    public SecureString getSecretArguments() {
        return secretArguments;
    }

    public void setSecretArguments(SecureString secretArguments) {
        this.secretArguments = secretArguments;
    }

    public AppUser getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(AppUser createdBy) {
        this.createdBy = createdBy;
    }

    public Date getDiscoveryDate() {
        return discoveryDate;
    }

    public void setDiscoveryDate(Date discoveryDate) {
        this.discoveryDate = discoveryDate;
    }
}

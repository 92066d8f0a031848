/*
 * Holds one backend's data for the client as plain fields with getters and setters and no logic,
 * so each value is whatever was last set. The plugin and the endpoint server are each kept twice,
 * once by id and once by a name or display value. Nothing in the class keeps those pairs in step.
 */
package com.branovia.vmanage.server.client.model.modules.library;

import com.branovia.vmanage.server.client.model.CBaseEntity;

import java.util.Date;

/**
 * A backend (console): an instance of a backend plugin running on one server.
 */
public class CBackend extends CBaseEntity {

    /**
     * Serialization version id; leave it unchanged unless serialized forms of the older field
     * layout must stop being accepted.
     */
    private static final long serialVersionUID = 1L;

    private String name;
    private String toolName;
    private String toolByteCode;
    /**
     * The getter returns this same mutable Date instance, so a caller who changes it also changes
     * this backend.
     */
    private Date lastDiscoveryRunDate;
    private String endpointServerDisplayValue;
    /**
     * Refers to the same server that endpointServerDisplayValue describes; the two are set
     * separately, so set both together.
     */
    private Long endpointServerId;
    private String createdBy;
    /**
     * Pairs with pluginName; nothing links the two, so a new id does not update the name.
     */
    private Long pluginId;
    private String pluginName;

    /**
     * Every field starts null, so each getter returns null until its setter is called.
     */
    public CBackend() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getToolName() {
        return toolName;
    }

    public void setToolName(String toolName) {
        this.toolName = toolName;
    }

    /**
     * The tool's icon as a data URI that can be used as an image source.
     */
    public String getToolByteCode() {
        return toolByteCode;
    }

    public void setToolByteCode(String toolByteCode) {
        this.toolByteCode = toolByteCode;
    }

    public Date getLastDiscoveryRunDate() {
        return lastDiscoveryRunDate;
    }

    public void setLastDiscoveryRunDate(Date lastDiscoveryRunDate) {
        this.lastDiscoveryRunDate = lastDiscoveryRunDate;
    }

    /**
     * The server the backend runs on, as its name followed by its IP addresses.
     */
    public String getEndpointServerDisplayValue() {
        return endpointServerDisplayValue;
    }

    public void setEndpointServerDisplayValue(String endpointServerDisplayValue) {
        this.endpointServerDisplayValue = endpointServerDisplayValue;
    }

    public Long getEndpointServerId() {
        return endpointServerId;
    }

    public void setEndpointServerId(Long endpointServerId) {
        this.endpointServerId = endpointServerId;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public Long getPluginId() {
        return pluginId;
    }

    public void setPluginId(Long pluginId) {
        this.pluginId = pluginId;
    }

    public String getPluginName() {
        return pluginName;
    }

    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }
}

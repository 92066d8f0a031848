/*
 * Carries the settings pushed to the execution server inside EsConfig: consumer count, per-host
 * concurrency, resource constraints, polling and disconnect timing, core server URL, connector
 * install arguments and paths, connector communication mode, and discovery content with its
 * version. Every field is a boxed number, String, map or enum, so each can be left null. Per the
 * class rule, a null leaves that value unchanged on the server, which lets a caller send only the
 * settings it wants to change. The nested enum lists the three connector communication modes.
 */
package com.branovia.es;

import com.branovia.es.contraints.ResourcesTypes;

import java.util.Map;

/**
 * The system settings the execution server works with. A null value leaves the server's current
 * value unchanged.
 */
public class EsSystemSettings {

    /**
     * Whether the connectors may talk to the server: always, never, or only to connect.
     */
    public enum ConnectorCommunication {
        ENABLED,
        DISABLED,
        FOR_CONNECT_ONLY
    }

    /**
     * A boxed Integer rather than an int, so that null can mean "keep the current value".
     */
    private Integer consumerSize;

    private Integer concurrentOperationsPerHost;

    /**
     * Limits keyed by resource kind. ResourceTypesImpl compares by name, so two separately built
     * keys with the same name reach the same entry.
     */
    private Map<ResourcesTypes, Integer> constraints;

    private Integer periodicStatusPollingInSecs;

    private Long disconnectedTimeMs;

    private String coreServerUrl;

    private String vlinkInstallCommandArgs;

    /**
     * Null here leaves the communication mode unchanged, unlike any of the three enum values.
     */
    private ConnectorCommunication connectorCommunication;

    private String standaloneLinuxConnectorPath;

    private String standaloneWindowsConnectorPath;

    private String discoveryContent;

    private Long discoveryVersion;

    public Integer getConsumerSize() {
        return consumerSize;
    }

    public void setConsumerSize(Integer consumerSize) {
        this.consumerSize = consumerSize;
    }

    public Integer getConcurrentOperationsPerHost() {
        return concurrentOperationsPerHost;
    }

    public void setConcurrentOperationsPerHost(Integer concurrentOperationsPerHost) {
        this.concurrentOperationsPerHost = concurrentOperationsPerHost;
    }

    public Map<ResourcesTypes, Integer> getConstraints() {
        return constraints;
    }

    public void setConstraints(Map<ResourcesTypes, Integer> constraints) {
        // Stores the map as given without copying, so later changes the caller makes to it show
        // through this object.
        this.constraints = constraints;
    }

    public Integer getPeriodicStatusPollingInSecs() {
        return periodicStatusPollingInSecs;
    }

    public void setPeriodicStatusPollingInSecs(Integer periodicStatusPollingInSecs) {
        this.periodicStatusPollingInSecs = periodicStatusPollingInSecs;
    }

    public Long getDisconnectedTimeMs() {
        return disconnectedTimeMs;
    }

    public void setDisconnectedTimeMs(Long disconnectedTimeMs) {
        this.disconnectedTimeMs = disconnectedTimeMs;
    }

    public String getCoreServerUrl() {
        return coreServerUrl;
    }

    public void setCoreServerUrl(String coreServerUrl) {
        this.coreServerUrl = coreServerUrl;
    }

    public String getVlinkInstallCommandArgs() {
        return vlinkInstallCommandArgs;
    }

    public void setVlinkInstallCommandArgs(String vlinkInstallCommandArgs) {
        this.vlinkInstallCommandArgs = vlinkInstallCommandArgs;
    }

    public ConnectorCommunication getConnectorCommunication() {
        return connectorCommunication;
    }

    public void setConnectorCommunication(ConnectorCommunication connectorCommunication) {
        this.connectorCommunication = connectorCommunication;
    }

    public String getStandaloneLinuxConnectorPath() {
        return standaloneLinuxConnectorPath;
    }

    public void setStandaloneLinuxConnectorPath(String standaloneLinuxConnectorPath) {
        this.standaloneLinuxConnectorPath = standaloneLinuxConnectorPath;
    }

    public String getStandaloneWindowsConnectorPath() {
        return standaloneWindowsConnectorPath;
    }

    public void setStandaloneWindowsConnectorPath(String standaloneWindowsConnectorPath) {
        this.standaloneWindowsConnectorPath = standaloneWindowsConnectorPath;
    }

    public String getDiscoveryContent() {
        return discoveryContent;
    }

    public void setDiscoveryContent(String discoveryContent) {
        this.discoveryContent = discoveryContent;
    }

    public Long getDiscoveryVersion() {
        return discoveryVersion;
    }

    public void setDiscoveryVersion(Long discoveryVersion) {
        this.discoveryVersion = discoveryVersion;
    }
}

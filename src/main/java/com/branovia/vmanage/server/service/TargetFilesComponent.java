package com.branovia.vmanage.server.service;

import com.branovia.core.agents.entities.Agent;
import com.branovia.es.ExecutionServerService;
import com.branovia.model.EndpointServer;
import com.branovia.model.FileTaskKeys;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Holds what the files tasks brought back from the servers (its service handle) and makes the keys
 * of those tasks: the files list of an agent on a server (of the connector when there is no
 * agent), a file or folder under that list, the connector data package of a server.
 */
@Component
public class TargetFilesComponent {

    @Autowired
    private ExecutionServerService esService;

    private TargetFilesServiceHandle serviceHandle;

    /**
     * This runs after injection; esService is still null while the constructor runs.
     */
    @PostConstruct
    void createServiceHandle() {
        serviceHandle = new TargetFilesServiceHandle(esService);
    }

    public TargetFilesServiceHandle getServiceHandle() {
        return serviceHandle;
    }

    public static FileTaskKeys.EndpointTaskKey toTaskKey(EndpointServer endpointServer, Agent agent) {
        // With no agent, name and version are null, which makes the key of the connector's files
        // list.
        return new FileTaskKeys.EndpointTaskKey(endpointServer.getId(), agent == null ? null : agent.getName(),
                agent == null ? null : agent.getVersion());
    }

    public static FileTaskKeys.BaseKey toTaskKey(EndpointServer endpointServer, Agent agent, String path) {
        // The file key wraps the files-list key, so a fetched file belongs to that list.
        return new FileTaskKeys.FileTaskKey(toTaskKey(endpointServer, agent), path);
    }

    public static FileTaskKeys.BaseKey toConnectorDataKey(long endpointServerId) {
        return new FileTaskKeys.ConnectorDataKey(endpointServerId);
    }

    /**
     * The path of a file under its files list: its parts joined with '/'.
     */
    public static String getPath(String[] pathParts) {
        // {"logs", "app", "a.log"} gives "logs/app/a.log"; an empty array gives "". Lookups of
        // fetched files use the same join, so their keys match.
        return String.join("/", pathParts);
    }
}

package com.branovia.service;

import com.branovia.model.EndpointServer;

/**
 * Keeps the execution server's view of the endpoint servers up to date.
 */
public interface EndpointServerChangeListener {

    void onEndpointServerAddedOrChanged(EndpointServer endpointServer);

    /**
     * Given only the core server's id, not the server object.
     */
    void onMarkingEndpointServerNotAvailable(String coreServerId);
}

package com.branovia.vmanage.server.shared;

import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.model.shared.RefreshEventType;

/**
 * Refresh details naming the endpoint servers (by id) that were added, changed or deleted.
 */
public class EndpointServerRefreshDetailsEvent extends RefreshEventDetails {

    private static final long serialVersionUID = 1L;

    public EndpointServerRefreshDetailsEvent() {
        super(RefreshEventType.ENDPOINT_SERVER);
    }

    public EndpointServerRefreshDetailsEvent(RefreshDetailsEventType type, long[] endpointServerIds) {
        this();
        for (long id : endpointServerIds) {
            getIds(type).add(id);
        }
    }
}

package com.branovia.vmanage.server.shared;

import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.model.shared.RefreshEventType;

/**
 * Refresh details for any refresh event type.
 */
public class DefaultRefreshDetailsEvent extends RefreshEventDetails {

    private static final long serialVersionUID = 1L;

    public DefaultRefreshDetailsEvent() {
    }

    public DefaultRefreshDetailsEvent(RefreshEventType refreshEventType) {
        super(refreshEventType);
    }
}

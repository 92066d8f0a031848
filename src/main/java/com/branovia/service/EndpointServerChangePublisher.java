package com.branovia.service;

import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.model.shared.RefreshEventType;

/**
 * Sends refresh events to the clients, either with the next batch or at once.
 */
public interface EndpointServerChangePublisher {

    /**
     * Goes with the next batch. The Immediately variants send at once.
     */
    void sendRefreshEvent(RefreshEventType type);

    void sendRefreshEventImmediately(RefreshEventType type);

    void sendRefreshEvent(RefreshEventDetails refreshEventDetails);

    void sendRefreshEventImmediately(RefreshEventDetails refreshEventDetails);
}

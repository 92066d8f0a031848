package com.branovia.service;

import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.model.shared.RefreshEventType;

/**
 * Told by ModelChangeInformer of each model change. A positive priority asks for the change to be
 * passed on at once rather than with the next batch.
 */
public interface ModelChangeListener {

    /**
     * A priority above zero passes the change on at once; zero or less waits for the next batch.
     */
    void onModelChange(RefreshEventType refreshEventType, int priority);

    void onModelChange(RefreshEventDetails refreshEventDetails, int priority);
}

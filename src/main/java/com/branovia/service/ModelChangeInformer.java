package com.branovia.service;

import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.model.shared.RefreshEventType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Hands each model change to every registered ModelChangeListener. Without a priority the change
 * goes with the listeners' next batch (priority 0). A failing listener is logged and does not stop
 * the others or the caller.
 */
@Service
public class ModelChangeInformer {

    private static final Logger logger = LoggerFactory.getLogger(ModelChangeInformer.class);

    /** Looked up on each change, so listeners may themselves depend on the informer. */
    @Autowired
    private ObjectProvider<ModelChangeListener> listeners;

    /**
     * Priority 0 means the listeners' next batch.
     */
    public void modelChanged(RefreshEventType refreshEventType) {
        modelChanged(refreshEventType, 0);
    }

    public void modelChanged(RefreshEventType refreshEventType, int priority) {
        // Listeners are looked up on every call and run in their declared order, e.g. @Order.
        listeners.orderedStream().forEach(listener -> {
            try {
                listener.onModelChange(refreshEventType, priority);
            } catch (RuntimeException e) {
                logger.error("Listener {} failed on model change {}", listener.getClass().getName(), refreshEventType, e);
            }
        });
    }

    public void modelChanged(RefreshEventDetails refreshEventDetails) {
        modelChanged(refreshEventDetails, 0);
    }

    /**
     * Each change is sent on its own, in order, at priority 0. An empty call informs no one.
     */
    public void modelChanged(RefreshEventDetails... refreshEventDetails) {
        for (RefreshEventDetails details : refreshEventDetails) {
            modelChanged(details, 0);
        }
    }

    public void modelChanged(RefreshEventDetails refreshEventDetails, int priority) {
        listeners.orderedStream().forEach(listener -> {
            try {
                listener.onModelChange(refreshEventDetails, priority);
            } catch (RuntimeException e) {
                // Only the event type is logged, not the details.
                logger.error("Listener {} failed on model change {}", listener.getClass().getName(),
                        refreshEventDetails.getRefreshEventType(), e);
            }
        });
    }
}

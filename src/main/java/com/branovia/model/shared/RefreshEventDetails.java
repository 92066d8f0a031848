package com.branovia.model.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Details of a refresh event: its type and the ids of the elements that were added, changed or
 * deleted.
 */
public abstract class RefreshEventDetails implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * The kind of change the ids of a refresh event stand for.
     */
    public enum RefreshDetailsEventType {
        ADDED,
        CHANGED,
        DELETED
    }

    private RefreshEventType refreshEventType;
    /**
     * The getters return these live sets, and callers fill them directly. A set never holds the
     * same id twice.
     */
    private HashSet<Long> added = new HashSet<Long>();
    private HashSet<Long> changed = new HashSet<Long>();
    private HashSet<Long> deleted = new HashSet<Long>();

    public RefreshEventDetails() {
    }

    public RefreshEventDetails(RefreshEventType refreshEventType) {
        this.refreshEventType = refreshEventType;
    }

    public RefreshEventType getRefreshEventType() {
        return refreshEventType;
    }

    public Set<Long> getAdded() {
        return added;
    }

    public Set<Long> getChanged() {
        return changed;
    }

    public Set<Long> getDeleted() {
        return deleted;
    }

    /**
     * The ids of the given kind of change.
     */
    protected Set<Long> getIds(RefreshDetailsEventType type) {
        // CHANGED, and any type without its own case, gives the changed set. A null type throws
        // NullPointerException.
        switch (type) {
            case ADDED:
                return added;
            case DELETED:
                return deleted;
            default:
                return changed;
        }
    }
}

package com.branovia.vmanage.server.client.events;

import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.model.shared.RefreshEventType;

import de.novanic.eventservice.client.event.Event;

/**
 * Remote event that tells the clients a part of the model changed and must be reloaded. The
 * details, when given, say what changed.
 */
public class RefreshEvent implements Event {

    private static final long serialVersionUID = 1L;

    private RefreshEventType eventType;
    private RefreshEventDetails details;

    /**
     * Default constructor for GWT serialization.
     */
    public RefreshEvent() {
    }

    public RefreshEvent(RefreshEventType eventType) {
        this.eventType = eventType;
    }

    /**
     * The event type is taken from the details.
     */
    public RefreshEvent(RefreshEventDetails details) {
        this.details = details;
        // Null details give a null type.
        this.eventType = details == null ? null : details.getRefreshEventType();
    }

    public RefreshEventType getEventType() {
        return eventType;
    }

    /**
     * The type is part of equals and hashCode, so it must not change while the event is in a hash
     * set.
     */
    public void setEventType(RefreshEventType eventType) {
        this.eventType = eventType;
    }

    public RefreshEventDetails getDetails() {
        return details;
    }

    /**
     * Events are equal when they have the same type and details, so the same change is sent once.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RefreshEvent)) {
            return false;
        }
        RefreshEvent other = (RefreshEvent) obj;
        return (eventType == null ? other.eventType == null : eventType.equals(other.eventType))
                && (details == null ? other.details == null : details.equals(other.details));
    }

    @Override
    public int hashCode() {
        // Matches equals: both fields count, each null as 0.
        return 31 * (eventType == null ? 0 : eventType.hashCode()) + (details == null ? 0 : details.hashCode());
    }

    @Override
    public String toString() {
        return "RefreshEvent[" + eventType + ", " + details + "]";
    }
}

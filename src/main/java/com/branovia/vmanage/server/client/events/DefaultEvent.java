package com.branovia.vmanage.server.client.events;

import de.novanic.eventservice.client.event.Event;

/**
 * Remote event sent from the server to the client; it only carries a free-form information string.
 */
public class DefaultEvent implements Event {

    private static final long serialVersionUID = -5670248564459779292L;
    
    /**
     * Not final, because GWT serialization needs the no-arg constructor and must be able to set
     * the field afterwards.
     */
    private String information;

    public DefaultEvent(final String information) {
        this.information = information;
    }

    /**
     * Default constructor for <i>gwt</i> compliance.
     */
    public DefaultEvent() {
        // do nothing
    }

    /**
     * Returns the information of this event.
     *
     * @return information
     */
    public String getInformation() {
        return information;
    }

    /**
     * Only a serializer uses this setter, so it can look unused.
     */
    @SuppressWarnings("unused")
    public void setInformation(final String information) {
        this.information = information;
    }

}

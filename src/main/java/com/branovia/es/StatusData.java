package com.branovia.es;

import java.util.ArrayList;
import java.util.List;

/**
 * What the execution server reports when it is polled: the events since the previous poll.
 */
public class StatusData {

    /**
     * This starts empty. setEvents may replace it with null.
     */
    private List<EventData> events = new ArrayList<>();

    public List<EventData> getEvents() {
        return events;
    }

    public void setEvents(List<EventData> events) {
        this.events = events;
    }
}

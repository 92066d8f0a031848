package com.branovia.vmanage.server.service;

import com.branovia.vmanage.server.client.events.RefreshEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Collects the refresh events raised between two pushes to the clients, so that a change reported
 * several times in that interval is sent once. Safe for use from several threads.
 */
@Component
public class RefreshEventsAggregator {

    /**
     * A LinkedHashSet drops an event equal to one already held, by RefreshEvent's equals, and
     * keeps first-add order. It is guarded by this object's lock.
     */
    private final Set<RefreshEvent> events = new LinkedHashSet<>();

    public synchronized void addEvent(RefreshEvent event) {
        events.add(event);
    }

    /**
     * The events collected since the last call, in the order they were first added.
     */
    public synchronized Collection<RefreshEvent> getAndClearEvents() {
        // A copy is returned, so events added after the clear do not show up in the caller's
        // collection.
        Collection<RefreshEvent> result = new ArrayList<>(events);
        events.clear();
        return result;
    }
}

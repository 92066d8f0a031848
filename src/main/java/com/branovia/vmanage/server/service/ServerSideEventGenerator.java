/*
 * Pushes refresh events to connected clients on the default event domain through the servlet's
 * addEvent. Model changes with a priority above zero are sent at once, while others are queued in
 * the aggregator and sent by processRefreshRequests, where activity-task events first go to the
 * task status updater. A daemon thread started in the constructor also sends a numbered
 * DefaultEvent about every 10 seconds.
 */
package com.branovia.vmanage.server.service;

import com.branovia.annotations.performance.Measure;
import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.model.shared.RefreshEventType;
import com.branovia.service.EndpointServerChangePublisher;
import com.branovia.service.ModelChangeListener;
import com.branovia.vmanage.server.client.events.DefaultEvent;
import com.branovia.vmanage.server.client.events.Domains;
import com.branovia.vmanage.server.client.events.RefreshEvent;

import de.novanic.eventservice.service.RemoteEventServiceServlet;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Publishes refresh events to the clients on the default event domain.
 */
@Component("EventGeneratorForClients")
public class ServerSideEventGenerator extends RemoteEventServiceServlet implements ModelChangeListener, EndpointServerChangePublisher {

    private static final long serialVersionUID = 1829197146961074620L;

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private AgentTaskStatusUpdaterService agentTaskStatusUpdaterService;

    @Autowired
    private RefreshEventsAggregator eventsAggregator;

    /**
     * Starts a daemon thread that sends a numbered default event every 10 seconds.
     */
    public ServerSideEventGenerator() {

        // Started in the constructor, before field injection, so the thread uses only addEvent.
        // Payloads count up as "0", "1", "2" and so on; an interrupted sleep is ignored and the
        // loop goes on, and the daemon flag keeps the thread from holding the JVM open.
        Thread thread = new Thread() {

            public void run() {
                long counter = 0;
                for (;;) {
                    try {
                        Thread.sleep(10000L);
                    } catch (InterruptedException interruptedException) {
                    }
                    addEvent(Domains.EVENT_DOMAIN_DEFAULT, new DefaultEvent(String.valueOf(counter++)));
                }
            }

        };
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void onModelChange(RefreshEventType refreshEventType, int priority) {
        // A priority of zero or below sends the event through the queue; only a positive priority
        // bypasses it.
        if (priority > 0) {
            sendRefreshEventImmediately(refreshEventType);
        } else {
            sendRefreshEvent(refreshEventType);
        }
    }

    @Override
    public void sendRefreshEvent(RefreshEventType type) {
        eventsAggregator.addEvent(new RefreshEvent(type));
    }

    @Override
    public void sendRefreshEventImmediately(RefreshEventType type) {
        RefreshEvent event = new RefreshEvent();
        event.setEventType(type);
        addEvent(Domains.EVENT_DOMAIN_DEFAULT, event);
    }

    /**
     * fixedDelay waits 2000 ms from the end of one run to the start of the next, so runs never
     * overlap. Any exception is logged and then rethrown to the scheduler.
     */
    @Measure
    @Scheduled(fixedDelay = 2000)
    protected void processRefreshRequests() {
        try {
            Collection<RefreshEvent> requests = eventsAggregator.getAndClearEvents();
            for (RefreshEvent event : requests) {
                // Activity-task events go to the status updater before being sent to clients.
                if (RefreshEventType.ACTIVITY_TASK.equals(event.getEventType())) {
                    agentTaskStatusUpdaterService.updateRefreshActivityTaskEvent(event);                    
                }
                addEvent(Domains.EVENT_DOMAIN_DEFAULT, event);
            }
        } catch (Exception e) {
            logger.error("Error while processing refresh request", e);
            throw e;
        }
    }

    @Override
    public void onModelChange(RefreshEventDetails refreshEventDetails, int priority) {
        if (priority > 0) {
            sendRefreshEventImmediately(refreshEventDetails);
        } else {
            sendRefreshEvent(refreshEventDetails);
        }
        
    }

    @Override
    public void sendRefreshEvent(RefreshEventDetails refreshEventDetails) {
        // Queued only; clients receive it on the next run of processRefreshRequests.
        RefreshEvent newEvent = new RefreshEvent(refreshEventDetails);
        eventsAggregator.addEvent(newEvent);
    }

    @Override
    public void sendRefreshEventImmediately(RefreshEventDetails refreshEventDetails) {
        RefreshEvent event = new RefreshEvent(refreshEventDetails);
        addEvent(Domains.EVENT_DOMAIN_DEFAULT, event);
        
    }
}

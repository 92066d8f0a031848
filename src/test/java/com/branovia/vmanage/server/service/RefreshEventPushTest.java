/*
 * Checks how changes reported to ModelChangeInformer reach listeners of the default domain of the
 * event service library. Before each test a client is registered on that domain in the
 * process-wide registry, and its UserInfo is kept to pull events; after each test the client stops
 * listening. One test reads events directly: an urgent change must be there at once. Repeated and
 * detailed changes must then arrive within a polling window, with duplicates collapsed to one and
 * a heartbeat among them. The other test goes through GWT RPC calls to the event service in one
 * session: init, register, then listen.
 */
package com.branovia.vmanage.server.service;

import static com.branovia.vmanage.server.gwtrpc.GwtRpcRequests.rpc;
import static com.branovia.vmanage.server.gwtrpc.GwtRpcRequests.stringFields;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.security.test.web.servlet.setup.SecurityMockMvcConfigurers.springSecurity;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.model.shared.RefreshEventDetails.RefreshDetailsEventType;
import com.branovia.model.shared.RefreshEventType;
import com.branovia.service.ModelChangeInformer;
import com.branovia.vmanage.server.client.events.DefaultEvent;
import com.branovia.vmanage.server.client.events.Domains;
import com.branovia.vmanage.server.client.events.RefreshEvent;
import com.branovia.vmanage.server.shared.DefaultRefreshDetailsEvent;
import com.branovia.vmanage.server.gwtrpc.GwtRpcRequests;
import com.branovia.vmanage.server.shared.EndpointServerRefreshDetailsEvent;

import de.novanic.eventservice.client.event.DomainEvent;
import de.novanic.eventservice.client.event.Event;
import de.novanic.eventservice.client.event.domain.DefaultDomain;
import de.novanic.eventservice.client.event.domain.Domain;
import de.novanic.eventservice.client.event.service.EventService;
import de.novanic.eventservice.service.registry.EventRegistry;
import de.novanic.eventservice.service.registry.EventRegistryFactory;
import de.novanic.eventservice.service.registry.user.UserInfo;
import de.novanic.eventservice.service.registry.user.UserManagerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * A model change reaches the clients listening on the default event domain: batched and without
 * repeats by the next push (every 2 s), at once when urgent; and a heartbeat event keeps coming. A
 * client of the GWT module gets it through the event service (GwtEventServicesController).
 */
@SpringBootTest
@ActiveProfiles("test")
class RefreshEventPushTest {

    /**
     * Client id under which events are registered and retrieved; it stops listening after each
     * test.
     */
    private static final String CLIENT = "refresh-push-test-client";

    @Autowired
    private ModelChangeInformer modelChangeInformer;

    @Autowired
    private WebApplicationContext context;

    /**
     * Taken from the library's singleton factory, the same registry that other code in this
     * process gets from it.
     */
    private final EventRegistry registry = EventRegistryFactory.getInstance().getEventRegistry();

    private UserInfo client;

    @BeforeEach
    void aClientListens() {
        // The client must be registered on the default domain before any change is reported, or
        // the events pulled below would not include it.
        registry.registerUser(Domains.EVENT_DOMAIN_DEFAULT, CLIENT, null);
        // The UserInfo looked up after registering is where received() pulls the client's events
        // from.
        client = UserManagerFactory.getInstance().getUserManager().getUser(CLIENT);
    }

    @AfterEach
    void theClientLeaves() {
        // Stops the client listening so it collects nothing between tests.
        registry.unlisten(CLIENT);
    }

    @Test
    void aChangeIsPushedOnceWithTheNextBatchAndAnUrgentOneAtOnce() throws Exception {
        modelChangeInformer.modelChanged(RefreshEventType.SETTINGS, 1);
        // Events are read at once with no wait, so the change made with the extra argument must
        // already be pushed when modelChanged returns.
        assertThat(refreshEvents(received())).extracting(RefreshEvent::getEventType).contains(RefreshEventType.SETTINGS);

        EndpointServerRefreshDetailsEvent changedServer = new EndpointServerRefreshDetailsEvent(RefreshDetailsEventType.CHANGED,
                new long[] { 42L });
        // Two detail events in one call: a change of server 42 and an activity-task refresh.
        modelChangeInformer.modelChanged(changedServer, new DefaultRefreshDetailsEvent(RefreshEventType.ACTIVITY_TASK));
        modelChangeInformer.modelChanged(RefreshEventType.CREDENTIALS);
        // CREDENTIALS is reported twice in a row but must reach the client only once.
        modelChangeInformer.modelChanged(RefreshEventType.CREDENTIALS);

        List<Event> events = new ArrayList<>();
        // Polls every 200 ms for up to 15 s until credentials, endpoint-server and activity-task
        // refresh events have arrived, plus at least one DefaultEvent heartbeat.
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline
                && (!pushed(events, RefreshEventType.CREDENTIALS) || !pushed(events, RefreshEventType.ENDPOINT_SERVER)
                        || !pushed(events, RefreshEventType.ACTIVITY_TASK) || events.stream().noneMatch(DefaultEvent.class::isInstance))) {
            Thread.sleep(200);
            events.addAll(received());
        }
        // A further 2.5 s, longer than one 2 s push period, so a second CREDENTIALS push in the
        // next batch would be caught and fail the count below.
        Thread.sleep(2500);
        events.addAll(received());
        List<RefreshEvent> pushed = refreshEvents(events);
        assertThat(pushed).filteredOn(event -> event.getEventType() == RefreshEventType.CREDENTIALS).hasSize(1);
        // Compared by identity: only one pushed event may carry details, and they must be the very
        // object handed to modelChanged.
        assertThat(pushed).filteredOn(event -> event.getDetails() == changedServer).hasSize(1);
        assertThat(pushed).extracting(RefreshEvent::getEventType).contains(RefreshEventType.ACTIVITY_TASK);
        assertThat(events).as("the heartbeat").anyMatch(DefaultEvent.class::isInstance);
    }

    @Test
    void aClientListeningThroughTheEventServiceGetsAnUrgentChange() throws Exception {
        MockMvc mvc = MockMvcBuilders.webAppContextSetup(context).apply(springSecurity()).build();
        // One session is kept across init, register and listen, so the registration made in it
        // applies to the listen call.
        MockHttpSession session = new MockHttpSession();
        String uri = "/" + GwtRpcRequests.MODULE + "/gwteventservice";
        // GWT RPC answers that succeed start with //OK.
        assertThat(answer(mvc, session, rpc(uri, uri, EventService.class, "initEventService"))).startsWith("//OK");
        assertThat(answer(mvc, session, rpc(uri, uri, EventService.class, "register",
                stringFields(Domain.class, DefaultDomain.class, Domains.EVENT_DOMAIN_DEFAULT.getName())))).startsWith("//OK");

        // Added server 7, reported with the same extra argument as the urgent change in the first
        // test, so listen can return it without waiting for a batch.
        modelChangeInformer.modelChanged(new EndpointServerRefreshDetailsEvent(RefreshDetailsEventType.ADDED, new long[] { 7L }), 1);
        // The serialized answer must name both the refresh event class and its details class.
        assertThat(answer(mvc, session, rpc(uri, uri, EventService.class, "listen"))).startsWith("//OK")
                .contains(RefreshEvent.class.getName(), EndpointServerRefreshDetailsEvent.class.getName());
    }

    private static String answer(MockMvc mvc, MockHttpSession session, MockHttpServletRequestBuilder call) throws Exception {
        // Each call runs as the authenticated mock user event-client in the shared session and
        // must answer 200.
        return mvc.perform(call.session(session).with(user("event-client"))).andExpect(status().isOk()).andReturn()
                .getResponse().getContentAsString();
    }

    private static boolean pushed(List<Event> events, RefreshEventType type) {
        return refreshEvents(events).stream().anyMatch(event -> event.getEventType() == type);
    }

    private List<Event> received() {
        // Takes the client's queued events through retrieveEvents(100) and unwraps each
        // DomainEvent to the event it carries.
        return client.retrieveEvents(100).stream().map(DomainEvent::getEvent).collect(Collectors.toList());
    }

    private static List<RefreshEvent> refreshEvents(List<Event> events) {
        // Keeps only refresh events, dropping heartbeats and any other kind.
        return events.stream().filter(RefreshEvent.class::isInstance).map(RefreshEvent.class::cast).collect(Collectors.toList());
    }
}

package com.branovia.vmanage.server.client.events;

import de.novanic.eventservice.client.event.domain.Domain;
import de.novanic.eventservice.client.event.domain.DomainFactory;

/**
 * Remote event domains shared by the listener registration and by the sending side; both must use
 * the same name.
 */
public class Domains {
    /** Default domain for the application's remote events. */
    public final static Domain EVENT_DOMAIN_DEFAULT = DomainFactory.getDomain("default_domain");

}

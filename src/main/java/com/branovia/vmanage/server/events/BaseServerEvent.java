package com.branovia.vmanage.server.events;

import org.springframework.context.ApplicationEvent;

/**
 * Base of the server's own application events, which the alert managers listen to.
 */
public abstract class BaseServerEvent extends ApplicationEvent {

    private static final long serialVersionUID = 1L;

    /**
     * source is the publishing component. ApplicationEvent rejects a null source with
     * IllegalArgumentException.
     */
    protected BaseServerEvent(Object source) {
        super(source);
    }
}

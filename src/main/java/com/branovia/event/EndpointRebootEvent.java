package com.branovia.event;

import com.branovia.model.EndpointServer;

/**
 * The pending reboot of a server changed; DELETE means none is pending anymore. The server is
 * null when the event's machine is not (or no longer) stored.
 */
public class EndpointRebootEvent extends ModelObjectEvent<EndpointServer> {

    private static final long serialVersionUID = 1L;

    /**
     * The server and the type are set afterwards with the chaining setters.
     */
    public EndpointRebootEvent(Object source) {
        super(source);
    }
}

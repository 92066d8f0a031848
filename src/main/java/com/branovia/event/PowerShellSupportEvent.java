package com.branovia.event;

import com.branovia.model.EndpointServer;

/**
 * The PowerShell support of a server changed; DELETE means the server's PowerShell version is not
 * supported. The server is null when the event's machine is not (or no longer) stored.
 */
public class PowerShellSupportEvent extends ModelObjectEvent<EndpointServer> {

    private static final long serialVersionUID = 1L;

    /**
     * The server and the type are set afterwards with the chaining setters.
     */
    public PowerShellSupportEvent(Object source) {
        super(source);
    }
}

package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Thrown when the SNMP settings cannot be used to send a trap.
 */
public class BadSNMPPropertiesException extends Exception implements IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * GWT serialization needs a no-argument constructor, so keep this one when adding others.
     */
    public BadSNMPPropertiesException() {
    }

    public BadSNMPPropertiesException(String message) {
        super(message);
    }
}

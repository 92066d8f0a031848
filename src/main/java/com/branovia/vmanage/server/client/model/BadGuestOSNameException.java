package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Thrown when a guest OS name is empty or not a known OS name.
 */
public class BadGuestOSNameException extends Exception implements IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * GWT serialization needs this constructor to rebuild the exception on the client.
     */
    public BadGuestOSNameException() {
    }

    public BadGuestOSNameException(String message) {
        super(message);
    }
}

package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Thrown when an IP address string is not valid.
 */
public class BadIpStringException extends Exception implements IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * GWT serialization needs this constructor to rebuild the exception on the client.
     */
    public BadIpStringException() {
    }

    public BadIpStringException(String message) {
        super(message);
    }
}

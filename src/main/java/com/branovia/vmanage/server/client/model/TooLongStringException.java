package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Thrown when a string is longer than allowed.
 */
public class TooLongStringException extends Exception implements IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * GWT RPC needs a no-argument constructor to recreate this exception on the client.
     */
    public TooLongStringException() {
    }

    public TooLongStringException(String message) {
        super(message);
    }
}

package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Thrown when the manager log cannot be read.
 */
public class CantReadLogException extends Exception implements IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * The no-argument constructor lets GWT RPC rebuild this exception on the client.
     */
    public CantReadLogException() {
    }

    public CantReadLogException(String message) {
        super(message);
    }
}

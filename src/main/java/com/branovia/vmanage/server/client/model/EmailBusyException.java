package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Thrown when an e-mail address is already used by another user.
 */
public class EmailBusyException extends Exception implements IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * GWT RPC needs a no-argument constructor to recreate this exception on the client.
     */
    public EmailBusyException() {
    }

    public EmailBusyException(String message) {
        super(message);
    }
}

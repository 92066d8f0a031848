package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Thrown when a mail could not be sent.
 */
public class SendMailException extends Exception implements IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * The no-argument constructor lets GWT RPC rebuild this exception on the client.
     */
    public SendMailException() {
    }

    public SendMailException(String message) {
        super(message);
    }
}

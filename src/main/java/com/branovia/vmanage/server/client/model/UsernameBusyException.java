package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Thrown when a user name is already taken.
 */
public class UsernameBusyException extends Exception implements IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * The no-argument constructor lets GWT RPC rebuild this exception on the client.
     */
    public UsernameBusyException() {
    }

    public UsernameBusyException(String message) {
        super(message);
    }
}

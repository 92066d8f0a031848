package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Thrown when a user name is not valid.
 */
public class BadUserNameException extends Exception implements IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * GWT serialization needs a no-argument constructor, so keep this one.
     */
    public BadUserNameException() {
    }

    public BadUserNameException(String message) {
        super(message);
    }
}

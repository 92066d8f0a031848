package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Thrown when an operation does not fit the user's type.
 */
public class BadUserTypeException extends Exception implements IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * GWT serialization needs a no-argument constructor, so keep this one when adding others.
     */
    public BadUserTypeException() {
    }

    public BadUserTypeException(String message) {
        super(message);
    }
}

package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Thrown when a server node name is not valid.
 */
public class BadNodeNameException extends Exception implements IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * GWT serialization needs a no-argument constructor, so keep this one.
     */
    public BadNodeNameException() {
    }

    public BadNodeNameException(String message) {
        super(message);
    }
}

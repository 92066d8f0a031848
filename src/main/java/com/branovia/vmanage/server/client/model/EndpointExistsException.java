package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Thrown when a discovery source points at an endpoint that already exists.
 */
public class EndpointExistsException extends Exception implements IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * GWT RPC needs a no-argument constructor to recreate this exception on the client.
     */
    public EndpointExistsException() {
    }

    public EndpointExistsException(String message) {
        super(message);
    }
}

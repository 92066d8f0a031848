package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Thrown when a discovery source is given without a host.
 */
public class HostMandatoryException extends Exception implements IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * GWT RPC needs a no-argument constructor to recreate this exception on the client.
     */
    public HostMandatoryException() {
    }

    public HostMandatoryException(String message) {
        super(message);
    }
}

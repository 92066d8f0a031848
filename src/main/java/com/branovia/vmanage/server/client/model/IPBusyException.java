package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Thrown when an IP address is already used by another discovery source.
 */
public class IPBusyException extends Exception implements IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * GWT RPC needs a no-argument constructor to recreate this exception on the client.
     */
    public IPBusyException() {
    }

    public IPBusyException(String message) {
        super(message);
    }
}

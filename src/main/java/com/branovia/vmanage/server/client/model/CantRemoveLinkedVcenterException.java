package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Thrown when a vCenter discovery source cannot be removed because servers are linked to it.
 */
public class CantRemoveLinkedVcenterException extends Exception implements IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Kept for GWT RPC, which needs a no-argument constructor to send the exception to the client.
     */
    public CantRemoveLinkedVcenterException() {
    }

    public CantRemoveLinkedVcenterException(String message) {
        super(message);
    }
}

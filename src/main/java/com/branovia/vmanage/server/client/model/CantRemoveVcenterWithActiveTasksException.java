package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Thrown when a vCenter discovery source cannot be removed while it has active tasks.
 */
public class CantRemoveVcenterWithActiveTasksException extends Exception implements IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Kept for GWT RPC, which needs a no-argument constructor to send the exception to the client.
     */
    public CantRemoveVcenterWithActiveTasksException() {
    }

    public CantRemoveVcenterWithActiveTasksException(String message) {
        super(message);
    }
}

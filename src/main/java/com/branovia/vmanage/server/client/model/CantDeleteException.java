package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Thrown when an element cannot be deleted because it is still in use.
 */
public class CantDeleteException extends Exception implements IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * GWT RPC needs a no-argument constructor to recreate this exception on the client.
     */
    public CantDeleteException() {
    }

    public CantDeleteException(String message) {
        super(message);
    }
}

/*
 * A checked exception that can cross GWT RPC because it is IsSerializable. Unlike the sibling
 * exceptions, it can also wrap an underlying cause.
 */
package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Thrown when an element could not be deleted.
 */
public class DeleteElementException extends Exception implements IsSerializable {

    private static final long serialVersionUID = 1L;

    public DeleteElementException() {
    }

    public DeleteElementException(String message) {
        super(message);
    }

    public DeleteElementException(Throwable cause) {
        super(cause);
    }
}

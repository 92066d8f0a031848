/*
 * A checked exception sent over GWT RPC; GWT deserialization needs the empty constructor.
 */
package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Thrown when a name is already taken.
 */
public class NameBusyException extends Exception implements IsSerializable {

    private static final long serialVersionUID = 1L;

    public NameBusyException() {
    }

    public NameBusyException(String message) {
        super(message);
    }
}

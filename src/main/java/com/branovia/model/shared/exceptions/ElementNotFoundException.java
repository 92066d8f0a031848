/*
 * Checked exception, marked IsSerializable so GWT RPC can carry it to the client, with or without
 * a message.
 */
package com.branovia.model.shared.exceptions;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * The requested element does not exist.
 */
public class ElementNotFoundException extends Exception implements IsSerializable {

    private static final long serialVersionUID = 1L;

    public ElementNotFoundException() {
    }

    public ElementNotFoundException(String message) {
        super(message);
    }
}

package com.branovia.model.shared.exceptions;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A failure on the server whose message is shown to the user as is.
 */
public class GwtServerException extends Exception implements IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * GWT RPC needs this no-argument constructor to deserialize the exception.
     */
    public GwtServerException() {
    }

    public GwtServerException(String message) {
        super(message);
    }
}

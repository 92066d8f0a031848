package com.branovia.model.shared.exceptions;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A failure of an operation, with a message that can be shown to the user.
 */
public class BranoviaException extends Exception implements IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * GWT RPC needs this no-argument constructor to deserialize the exception.
     */
    public BranoviaException() {
    }

    public BranoviaException(String message) {
        super(message);
    }
}

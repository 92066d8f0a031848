package com.branovia.model.shared.exceptions;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * The password does not meet the password strength rules.
 */
public class WeakPasswordException extends Exception implements IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * GWT RPC needs this no-argument constructor to deserialize the exception.
     */
    public WeakPasswordException() {
    }

    public WeakPasswordException(String message) {
        super(message);
    }
}

/*
 * A checked exception sent over GWT RPC; GWT serialization needs the no-argument constructor, and
 * the other constructor carries a message.
 */
package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Thrown when policy rule data is not valid.
 */
public class IllegalPolicyRuleDataException extends Exception implements IsSerializable {

    private static final long serialVersionUID = 1L;

    public IllegalPolicyRuleDataException() {
    }

    public IllegalPolicyRuleDataException(String message) {
        super(message);
    }
}

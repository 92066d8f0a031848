package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Thrown when a server's DNS name is not valid.
 */
public class BadDnsNameException extends Exception implements IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * GWT serialization needs this constructor to rebuild the exception on the client.
     */
    public BadDnsNameException() {
    }

    public BadDnsNameException(String message) {
        super(message);
    }
}

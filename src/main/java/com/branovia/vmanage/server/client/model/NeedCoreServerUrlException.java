package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Thrown when an activity needs the core server URL and none is configured.
 */
public class NeedCoreServerUrlException extends Exception implements IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * GWT RPC needs a no-argument constructor to recreate this exception on the client.
     */
    public NeedCoreServerUrlException() {
    }

    public NeedCoreServerUrlException(String message) {
        super(message);
    }
}

package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * A message the administrator shows to the users of the console.
 */
public class CAdminMessage implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String message;

    /**
     * The message is null until set.
     */
    public CAdminMessage() {
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}

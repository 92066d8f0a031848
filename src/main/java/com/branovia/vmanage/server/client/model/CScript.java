/*
 * Marks script objects as sendable over both Java serialization and GWT RPC; the class holds no
 * state.
 */
package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * A script of a library.
 */
public class CScript implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    public CScript() {
    }
}

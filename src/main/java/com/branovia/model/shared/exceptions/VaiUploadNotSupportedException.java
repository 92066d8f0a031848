package com.branovia.model.shared.exceptions;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * The uploaded tool package (.vai) is one that cannot be added by upload, such as a package of
 * the product's own agent.
 */
public class VaiUploadNotSupportedException extends Exception implements IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * GWT RPC needs this no-argument constructor to deserialize the exception when sent.
     */
    public VaiUploadNotSupportedException() {
    }

    public VaiUploadNotSupportedException(String message) {
        super(message);
    }
}

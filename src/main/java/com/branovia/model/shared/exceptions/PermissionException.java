package com.branovia.model.shared.exceptions;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * The current user lacks the permission for an operation. Unchecked, so it passes through code
 * that does not declare it, such as a transactional callback, and rolls the transaction back.
 */
public class PermissionException extends RuntimeException implements IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * GWT RPC needs this no-argument constructor to deserialize the exception, even though it is
     * unchecked.
     */
    public PermissionException() {
    }

    public PermissionException(String message) {
        super(message);
    }
}

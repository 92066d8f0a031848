package com.branovia.worker.drivers.vsphere.client;

/**
 * A call to a vCenter failed; the cause is the vCenter's fault (InvalidLogin, NotAuthenticated
 * ...) or the I/O failure.
 */
public class VSphereClientException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * The cause stays attached, so a caller can tell a refused login from an I/O failure.
     */
    public VSphereClientException(String message, Throwable cause) {
        super(message, cause);
    }
}

package com.branovia.vmanage.server.rest;

/**
 * The body of a failed REST call: a code from ErrorCodes and a message. Within this package the
 * name stands for this class, not for java.lang.Error.
 */
public class Error {

    /**
     * Error codes a failed call can report. The code field below is a plain String, not one of
     * these constants.
     */
    public enum ErrorCodes {
        BadRequest,
        IllegalArgument,
        PermissionDenied,
        BadIp,
        BadName,
        BadDNS,
        BadGuestOS,
        ServerNotFound,
        TaskNotFound,
        CredentialsNotFound,
        ConnectorNotDeployed,
        VAgentNotFound,
        VAgentPackageNotFound
    }

    /**
     * Both fields are public and start null.
     */
    public String code;

    public String message;

    public Error() {
    }

    /**
     * Only the message has a getter; the code is read from the field.
     */
    public String getMessage() {
        return message;
    }
}

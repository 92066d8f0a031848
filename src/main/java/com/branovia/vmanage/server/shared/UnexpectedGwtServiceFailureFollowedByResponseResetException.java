package com.branovia.vmanage.server.shared;

/**
 * A GWT service call failed unexpectedly and the response could not be reset to report the
 * failure. The original failure is the cause.
 */
public class UnexpectedGwtServiceFailureFollowedByResponseResetException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UnexpectedGwtServiceFailureFollowedByResponseResetException(Throwable cause) {
        super(cause);
    }
}

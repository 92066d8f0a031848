/*
 * Lists the access states of an endpoint server.
 */
package com.branovia.model.shared;

public enum EndpointServerStatus {
    OK,
    UNKNOWN,
    UNACCESSIBLE,
    INVALID_CREDENTIALS,
    BLOCKED_BY_QUESTION
}

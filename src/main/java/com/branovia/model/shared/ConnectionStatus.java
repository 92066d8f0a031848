/*
 * Lists the connection states reported for a server.
 */
package com.branovia.model.shared;

public enum ConnectionStatus {
    NONE,
    OK,
    ERROR,
    UNKNOWN,
    DEACTIVATED,
    RUNNING_WITH_ERRORS
}

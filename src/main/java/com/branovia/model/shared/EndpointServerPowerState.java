/*
 * Lists the power states of an endpoint server.
 */
package com.branovia.model.shared;

public enum EndpointServerPowerState {
    ON,
    OFF,
    SUSPENDED,
    UNKNOWN
}

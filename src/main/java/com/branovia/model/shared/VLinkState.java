/*
 * Three states: connected, not connected, or connector down, with no data.
 */
package com.branovia.model.shared;

public enum VLinkState {
    CONNECTED,
    NOT_CONNECTED,
    CONNECTOR_DOWN
}

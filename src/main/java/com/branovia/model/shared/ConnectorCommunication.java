/*
 * Lists whether connector communication is on, off, or used only to connect.
 */
package com.branovia.model.shared;

public enum ConnectorCommunication {
    ENABLED,
    DISABLED,
    FOR_CONNECT_ONLY
}

/*
 * Five tool states, UNKNOWN among them, as a plain enum without fields.
 */
package com.branovia.model.shared;

public enum VmToolsStatus {
    TOOLS_OK,
    TOOLS_OLD,
    TOOLS_NOT_RUNNING,
    TOOLS_NOT_INSTALLED,
    UNKNOWN
}

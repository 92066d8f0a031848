/*
 * Plain enum of five causes, from tools state to credentials and OS support.
 */
package com.branovia.model.shared;

public enum UnmanageCause {
    TOOLS_NOT_RUNNING,
    OLD_TOOLS_VERSION,
    BLOCKED_BY_QUESTION,
    NO_VALID_CREDENTIALS,
    NON_SUPPORTED_OS
}

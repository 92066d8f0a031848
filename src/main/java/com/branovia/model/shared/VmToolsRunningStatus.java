/*
 * Two-value enum saying only whether the tools are running or not.
 */
package com.branovia.model.shared;

public enum VmToolsRunningStatus {
    RUNNING,
    NOT_RUNNING
}

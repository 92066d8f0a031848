/*
 * Four OS families as a plain enum, without OsFamily's MAC and UNKNOWN.
 */
package com.branovia.model.shared;

public enum VariableOsType {
    WINDOWS,
    LINUX,
    SOLARIS,
    AIX
}

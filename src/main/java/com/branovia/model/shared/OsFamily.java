/*
 * OS families; OsSupportInfo.isSupported needs an exact family match, with no wildcard.
 */
package com.branovia.model.shared;

public enum OsFamily {
    WINDOWS,
    LINUX,
    SOLARIS,
    AIX,
    MAC,
    UNKNOWN
}

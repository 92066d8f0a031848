package com.branovia.os;

/**
 * The processor architecture of a server's operating system.
 */
public enum OsArchitecture {
    x32,
    x64,
    sparc64,
    power,
    /**
     * The text normalisers never return ALL; unrecognised text gives UNKNOWN.
     */
    ALL,
    UNKNOWN
}

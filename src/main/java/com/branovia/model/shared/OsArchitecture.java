/*
 * CPU architectures; OsSupportInfo treats ALL and UNKNOWN as wildcards when it checks
 * architecture.
 */
package com.branovia.model.shared;

public enum OsArchitecture {
    x32,
    x64,
    sparc64,
    power,
    ALL,
    UNKNOWN
}

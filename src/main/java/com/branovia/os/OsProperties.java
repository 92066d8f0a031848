package com.branovia.os;

/**
 * The operating system of a server as family, architecture and name.
 */
public interface OsProperties {

    OsFamily getOsFamily();

    /**
     * Architecture is read separately from family and name by the normalisers.
     */
    OsArchitecture getOsArchitecture();

    OsName getOsName();
}

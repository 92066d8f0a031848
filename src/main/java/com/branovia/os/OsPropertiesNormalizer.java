package com.branovia.os;

/**
 * Reads the family, architecture and name of an operating system from the text a source reports
 * for it. What cannot be recognised is UNKNOWN, never null.
 */
public interface OsPropertiesNormalizer {

    /**
     * In TextOsPropertiesNormalizer null or blank text gives UNKNOWN from all three.
     */
    OsFamily normalizeFamily(String os);

    OsArchitecture normalizeArchitecture(String os);

    OsName normalizeName(String os);
}

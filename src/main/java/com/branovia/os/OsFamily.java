package com.branovia.os;

/**
 * The family of a server's operating system.
 */
public enum OsFamily {
    WINDOWS,
    LINUX,
    SOLARIS,
    AIX,
    MAC,
    UNKNOWN;

    /**
     * The family an OS name belongs to; UNKNOWN for UNKNOWN or null.
     */
    public static OsFamily inferOsFamilyFromOsName(OsName osName) {
        // Every OsName constant has a family, so UNKNOWN here comes only from null or
        // OsName.UNKNOWN.
        return osName == null ? UNKNOWN : osName.getFamily();
    }

    /**
     * The name that stands for every version of the family, e.g. ALL_LINUX for LINUX; UNKNOWN for
     * UNKNOWN or null.
     */
    public static OsName inferOsNameFromOsFamily(OsFamily osFamily) {
        if (osFamily == null) {
            return OsName.UNKNOWN;
        }
        switch (osFamily) {
            case WINDOWS:
                return OsName.ALL_WINDOWS;
            case LINUX:
                return OsName.ALL_LINUX;
            case SOLARIS:
                return OsName.ALL_SOLARIS;
            case AIX:
                return OsName.ALL_AIX;
            case MAC:
                return OsName.ALL_MAC;
            // UNKNOWN takes this branch, as would any family with no case above.
            default:
                return OsName.UNKNOWN;
        }
    }
}

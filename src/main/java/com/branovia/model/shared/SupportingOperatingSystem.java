package com.branovia.model.shared;

/**
 * The operating systems a standalone server can be added with. DEFAULT stands for "not chosen
 * yet" and is listed first.
 */
public enum SupportingOperatingSystem {
    /**
     * DEFAULT has no account type, family or OS name. Its getOsInfo has a null family, which
     * OsSupportInfo.isSupported never accepts.
     */
    DEFAULT("", null, null, null),
    /**
     * These are group names rather than versions, so a package listing any single version of the
     * family fits through the group lookup.
     */
    WINDOWS("Windows", PushAccountType.WINDOWS, OsFamily.WINDOWS, OsName.ALL_WINDOWS),
    LINUX("Linux", PushAccountType.LINUX, OsFamily.LINUX, OsName.ALL_LINUX),
    SOLARIS("Solaris", PushAccountType.SOLARIS, OsFamily.SOLARIS, OsName.SOLARIS),
    AIX("AIX", PushAccountType.AIX, OsFamily.AIX, OsName.AIX);

    private String value;
    private PushAccountType accountType;
    private OsFamily family;
    private OsName osName;

    SupportingOperatingSystem(String value, PushAccountType accountType, OsFamily family, OsName osName) {
        this.value = value;
        this.accountType = accountType;
        this.family = family;
        this.osName = osName;
    }

    /**
     * The name shown for this choice, also stored as the server's full OS name.
     */
    public String getValue() {
        return value;
    }

    /**
     * The type of push account that can access a server with this OS.
     */
    public PushAccountType getAccountType() {
        return accountType;
    }

    /**
     * A new OsInfo for this choice; the architecture is not known.
     */
    public OsInfo getOsInfo() {
        OsInfo osInfo = new OsInfo();
        osInfo.setFamily(family);
        osInfo.setArchitecture(OsArchitecture.UNKNOWN);
        osInfo.setName(osName);
        return osInfo;
    }
}

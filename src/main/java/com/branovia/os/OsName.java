/*
 * Fixed catalogue of OS names, each constant pairing a display string with its family. getFamily
 * is what OsFamily.inferOsFamilyFromOsName returns, and the ALL_* constants are what
 * OsFamily.inferOsNameFromOsFamily hands back for a family. TextOsPropertiesNormalizer and
 * VsphereOsPropertiesNormalizer map reported text and guest ids onto these constants. The text
 * normalizer builds several constant names at run time with valueOf, so renaming such a constant
 * has to go together with its rule. Constants without a version are also the result when only the
 * distribution or the family is recognised.
 */
package com.branovia.os;

/**
 * Operating system names as the server keeps them, each with its display name and family. A name
 * without a version (ALL_LINUX, LINUX_UBUNTU ...) stands for every version it covers; its display
 * name ends with "(Undefined)".
 */
public enum OsName {
    /**
     * Also what the normalizers return when only Windows keywords are found, e.g. "win10" hits
     * \bwin but no versioned rule.
     */
    ALL_WINDOWS("Windows (Undefined)", OsFamily.WINDOWS),
    WINDOWS_3_1("Windows 3.1", OsFamily.WINDOWS),
    WINDOWS_95("Windows 95", OsFamily.WINDOWS),
    WINDOWS_XP("Windows XP", OsFamily.WINDOWS),
    WINDOWS_98("Windows 98", OsFamily.WINDOWS),
    WINDOWS_VISTA("Windows Vista", OsFamily.WINDOWS),
    WINDOWS_7("Windows 7", OsFamily.WINDOWS),
    WINDOWS_8("Windows 8", OsFamily.WINDOWS),
    WINDOWS_8_1("Windows 8.1", OsFamily.WINDOWS),
    WINDOWS_10("Windows 10", OsFamily.WINDOWS),
    WINDOWS_11("Windows 11", OsFamily.WINDOWS),
    WINDOWS_NT("Windows NT", OsFamily.WINDOWS),
    WINDOWS_MILLENIUM("Windows Millennium Edition", OsFamily.WINDOWS),
    WINDOWS_2000("Windows 2000", OsFamily.WINDOWS),
    WINDOWS_SERVER_2003("Windows Server 2003", OsFamily.WINDOWS),
    WINDOWS_SERVER_2003_R2("Windows Server 2003 R2", OsFamily.WINDOWS),
    WINDOWS_SERVER_2008("Windows Server 2008", OsFamily.WINDOWS),
    WINDOWS_SERVER_2008_R2("Windows Server 2008 R2", OsFamily.WINDOWS),
    WINDOWS_SERVER_2012("Windows Server 2012", OsFamily.WINDOWS),
    WINDOWS_SERVER_2012_R2("Windows Server 2012 R2", OsFamily.WINDOWS),
    WINDOWS_SERVER_2016("Windows Server 2016", OsFamily.WINDOWS),
    WINDOWS_SERVER_2019("Windows Server 2019", OsFamily.WINDOWS),
    WINDOWS_SERVER_2022("Windows Server 2022", OsFamily.WINDOWS),
    WINDOWS_SERVER_2025("Windows Server 2025", OsFamily.WINDOWS),
    /**
     * The family-wide Linux name: the fallback for text with only a Linux keyword, such as "fedora
     * 38", and for vSphere's generic and Fedora guest ids.
     */
    ALL_LINUX("Linux (Undefined)", OsFamily.LINUX),
    /**
     * Also covers CentOS versions without a constant, e.g. the text "centos linux 8" or the guest
     * id centos6Guest; only 7.x is split out.
     */
    LINUX_CENTOS("CentOS (Undefined)", OsFamily.LINUX),
    LINUX_CENTOS_7_X("CentOS 7.x", OsFamily.LINUX),
    LINUX_RED_HAT_ENTERPRISE("Red Hat Enterprise Linux (Undefined)", OsFamily.LINUX),
    /**
     * Versions 2 to 9 are looked up by valueOf("LINUX_RED_HAT_ENTERPRISE_" + v + "_X") in
     * TextOsPropertiesNormalizer, so removing or renaming one makes its constructor throw
     * IllegalArgumentException.
     */
    LINUX_RED_HAT_ENTERPRISE_2_X("Red Hat Enterprise Linux 2.x", OsFamily.LINUX),
    LINUX_RED_HAT_ENTERPRISE_3_X("Red Hat Enterprise Linux 3.x", OsFamily.LINUX),
    LINUX_RED_HAT_ENTERPRISE_4_X("Red Hat Enterprise Linux 4.x", OsFamily.LINUX),
    LINUX_RED_HAT_ENTERPRISE_5_X("Red Hat Enterprise Linux 5.x", OsFamily.LINUX),
    LINUX_RED_HAT_ENTERPRISE_6_X("Red Hat Enterprise Linux 6.x", OsFamily.LINUX),
    LINUX_RED_HAT_ENTERPRISE_7_X("Red Hat Enterprise Linux 7.x", OsFamily.LINUX),
    LINUX_RED_HAT_ENTERPRISE_8_X("Red Hat Enterprise Linux 8.x", OsFamily.LINUX),
    LINUX_RED_HAT_ENTERPRISE_9_X("Red Hat Enterprise Linux 9.x", OsFamily.LINUX),
    LINUX_ALMA("AlmaLinux (Undefined)", OsFamily.LINUX),
    ALMA_LINUX_8("AlmaLinux 8", OsFamily.LINUX),
    ALMA_LINUX_9("AlmaLinux 9", OsFamily.LINUX),
    LINUX_DEBIAN("Debian (Undefined)", OsFamily.LINUX),
    LINUX_DEBIAN_11("Debian 11", OsFamily.LINUX),
    LINUX_DEBIAN_12("Debian 12", OsFamily.LINUX),
    LINUX_UBUNTU("Ubuntu (Undefined)", OsFamily.LINUX),
    /**
     * Looked up by name as "LINUX_UBUNTU_" + v + "_X" for v = 16, 18, 20, 22 and 24.
     */
    LINUX_UBUNTU_16_X("Ubuntu 16.x", OsFamily.LINUX),
    LINUX_UBUNTU_18_X("Ubuntu 18.x", OsFamily.LINUX),
    LINUX_UBUNTU_20_X("Ubuntu 20.x", OsFamily.LINUX),
    LINUX_UBUNTU_22_X("Ubuntu 22.x", OsFamily.LINUX),
    LINUX_UBUNTU_24_X("Ubuntu 24.x", OsFamily.LINUX),
    LINUX_SUSE("SUSE Linux Enterprise (Undefined)", OsFamily.LINUX),
    LINUX_SUSE_9("SUSE Linux Enterprise 9", OsFamily.LINUX),
    LINUX_SUSE_10("SUSE Linux Enterprise 10", OsFamily.LINUX),
    LINUX_SUSE_11("SUSE Linux Enterprise 11", OsFamily.LINUX),
    /**
     * The only SUSE 11 service pack with its own constant; text such as "sles 11 sp3" ends at
     * LINUX_SUSE_11.
     */
    LINUX_SUSE_11_4("SUSE Linux Enterprise 11 SP4", OsFamily.LINUX),
    LINUX_SUSE_12("SUSE Linux Enterprise 12", OsFamily.LINUX),
    /**
     * SP1 to SP5 for 12 and SP1 to SP6 for 15 are built by name as "LINUX_SUSE_12_" + v and
     * "LINUX_SUSE_15_" + v.
     */
    LINUX_SUSE_12_1("SUSE Linux Enterprise 12 SP1", OsFamily.LINUX),
    LINUX_SUSE_12_2("SUSE Linux Enterprise 12 SP2", OsFamily.LINUX),
    LINUX_SUSE_12_3("SUSE Linux Enterprise 12 SP3", OsFamily.LINUX),
    LINUX_SUSE_12_4("SUSE Linux Enterprise 12 SP4", OsFamily.LINUX),
    LINUX_SUSE_12_5("SUSE Linux Enterprise 12 SP5", OsFamily.LINUX),
    LINUX_SUSE_15("SUSE Linux Enterprise 15", OsFamily.LINUX),
    LINUX_SUSE_15_1("SUSE Linux Enterprise 15 SP1", OsFamily.LINUX),
    LINUX_SUSE_15_2("SUSE Linux Enterprise 15 SP2", OsFamily.LINUX),
    LINUX_SUSE_15_3("SUSE Linux Enterprise 15 SP3", OsFamily.LINUX),
    LINUX_SUSE_15_4("SUSE Linux Enterprise 15 SP4", OsFamily.LINUX),
    LINUX_SUSE_15_5("SUSE Linux Enterprise 15 SP5", OsFamily.LINUX),
    LINUX_SUSE_15_6("SUSE Linux Enterprise 15 SP6", OsFamily.LINUX),
    LINUX_AMAZON("Amazon Linux (Undefined)", OsFamily.LINUX),
    LINUX_AMAZON_2("Amazon Linux 2", OsFamily.LINUX),
    /**
     * These AMI constants are found by turning a release such as "2015.09" into
     * "LINUX_AMAZON_2015_09", so they keep the year_month suffix.
     */
    LINUX_AMAZON_2015_09("Amazon Linux AMI 2015.09", OsFamily.LINUX),
    LINUX_AMAZON_2016_03("Amazon Linux AMI 2016.03", OsFamily.LINUX),
    LINUX_AMAZON_2016_09("Amazon Linux AMI 2016.09", OsFamily.LINUX),
    LINUX_AMAZON_2017_03("Amazon Linux AMI 2017.03", OsFamily.LINUX),
    LINUX_AMAZON_2017_09("Amazon Linux AMI 2017.09", OsFamily.LINUX),
    LINUX_AMAZON_2018_03("Amazon Linux AMI 2018.03", OsFamily.LINUX),
    LINUX_AMAZON_2018_09("Amazon Linux AMI 2018.09", OsFamily.LINUX),
    LINUX_AMAZON_2023("Amazon Linux 2023", OsFamily.LINUX),
    LINUX_ORACLE("Oracle Linux (Undefined)", OsFamily.LINUX),
    /**
     * Oracle 5 to 9 are built by name as "LINUX_ORACLE_" + v + "_X"; the vSphere table has no id
     * for 5.x.
     */
    LINUX_ORACLE_5_X("Oracle Linux 5.x", OsFamily.LINUX),
    LINUX_ORACLE_6_X("Oracle Linux 6.x", OsFamily.LINUX),
    LINUX_ORACLE_7_X("Oracle Linux 7.x", OsFamily.LINUX),
    LINUX_ORACLE_8_X("Oracle Linux 8.x", OsFamily.LINUX),
    LINUX_ORACLE_9_X("Oracle Linux 9.x", OsFamily.LINUX),
    LINUX_ROCKY("Rocky Linux (Undefined)", OsFamily.LINUX),
    ROCKY_LINUX_8_X("Rocky Linux 8.x", OsFamily.LINUX),
    ROCKY_LINUX_9_X("Rocky Linux 9.x", OsFamily.LINUX),
    ALL_SOLARIS("Solaris (Undefined)", OsFamily.SOLARIS),
    SOLARIS_9("Solaris 9", OsFamily.SOLARIS),
    SOLARIS_10("Solaris 10", OsFamily.SOLARIS),
    SOLARIS_11("Solaris 11", OsFamily.SOLARIS),
    ALL_AIX("AIX (Undefined)", OsFamily.AIX),
    AIX_6_1("AIX 6.1", OsFamily.AIX),
    AIX_7_1("AIX 7.1", OsFamily.AIX),
    AIX_7_2("AIX 7.2", OsFamily.AIX),
    AIX_7_3("AIX 7.3", OsFamily.AIX),
    ALL_MAC("macOS (Undefined)", OsFamily.MAC),
    MAC_14("macOS 14", OsFamily.MAC),
    /**
     * Its family is UNKNOWN; it is the result for null, blank or unrecognised input.
     */
    UNKNOWN("Unknown", OsFamily.UNKNOWN);

    /**
     * Display name only: getName returns it, while the inherited name() still gives the constant
     * identifier, e.g. "ALL_LINUX" rather than "Linux (Undefined)".
     */
    private final String name;

    private final OsFamily family;

    OsName(String name, OsFamily family) {
        this.name = name;
        this.family = family;
    }

    /**
     * The display name, e.g. "Windows Server 2016" or "Linux (Undefined)".
     */
    public String getName() {
        return name;
    }

    /**
     * What OsFamily.inferOsFamilyFromOsName and TextOsPropertiesNormalizer.normalizeFamily read;
     * it is non-null, since every constant passes a family.
     */
    public OsFamily getFamily() {
        return family;
    }
}

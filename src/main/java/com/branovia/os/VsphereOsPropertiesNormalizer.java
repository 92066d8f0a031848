/*
 * Puts an exact guest-id table in front of the inherited text rules. normalizeName trims and
 * root-lower-cases the input and looks it up, returning the mapped name on a hit and otherwise
 * running the parent's rules on the original text. The table is static, built once at class load
 * with lower-cased keys, and only read after that. Because the parent's normalizeFamily calls
 * normalizeName, a table hit also sets the family. The architecture is still read by the parent's
 * patterns, e.g. "rhel7_64Guest" gives x64 through "_64", while "windows7Guest" gives UNKNOWN.
 */
package com.branovia.os;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Reads the operating system from what vSphere reports for a virtual machine: its guest id (e.g.
 * "windows9Server64Guest", "rhel7_64Guest") or its full guest name (e.g. "Microsoft Windows Server
 * 2016 or later (64-bit)"). Guest ids are looked up first; any other text is read as a name.
 */
@Component("vsphereOsPropertiesNormalizer")
public class VsphereOsPropertiesNormalizer extends TextOsPropertiesNormalizer {

    /**
     * Keys are lower-cased ids and values the name each stands for; several ids can share one
     * name.
     */
    private static final Map<String, OsName> GUEST_IDS = new HashMap<>();

    static {
        // Each call stores every id given, lower-cased, against one name; an id given twice keeps
        // the name stored last.
        guestIds(OsName.WINDOWS_3_1, "win31Guest");
        guestIds(OsName.WINDOWS_95, "win95Guest");
        guestIds(OsName.WINDOWS_98, "win98Guest");
        guestIds(OsName.WINDOWS_MILLENIUM, "winMeGuest");
        guestIds(OsName.WINDOWS_NT, "winNTGuest");
        guestIds(OsName.WINDOWS_2000, "win2000ProGuest", "win2000ServGuest", "win2000AdvServGuest");
        guestIds(OsName.WINDOWS_XP, "winXPHomeGuest", "winXPProGuest", "winXPPro64Guest");
        guestIds(OsName.WINDOWS_SERVER_2003, "winNetWebGuest", "winNetStandardGuest", "winNetStandard64Guest",
                "winNetEnterpriseGuest", "winNetEnterprise64Guest", "winNetDatacenterGuest", "winNetDatacenter64Guest",
                "winNetBusinessGuest");
        guestIds(OsName.WINDOWS_VISTA, "winVistaGuest", "winVista64Guest");
        guestIds(OsName.WINDOWS_SERVER_2008, "winLonghornGuest", "winLonghorn64Guest");
        guestIds(OsName.WINDOWS_7, "windows7Guest", "windows7_64Guest");
        guestIds(OsName.WINDOWS_SERVER_2008_R2, "windows7Server64Guest");
        guestIds(OsName.WINDOWS_8, "windows8Guest", "windows8_64Guest");
        guestIds(OsName.WINDOWS_SERVER_2012, "windows8Server64Guest");
        // Ids are mapped by this table, not by the digits they carry: "windows9Guest" is
        // WINDOWS_10, whereas the text rules alone would find no versioned rule and give
        // ALL_WINDOWS.
        guestIds(OsName.WINDOWS_10, "windows9Guest", "windows9_64Guest");
        guestIds(OsName.WINDOWS_SERVER_2016, "windows9Server64Guest");
        guestIds(OsName.WINDOWS_11, "windows11_64Guest");
        guestIds(OsName.WINDOWS_SERVER_2019, "windows2019srv_64Guest");
        // These "srvNext" ids are mapped to the release after the year in the id:
        // windows2019srvNext_64Guest to 2022 and windows2022srvNext_64Guest to 2025.
        guestIds(OsName.WINDOWS_SERVER_2022, "windows2019srvNext_64Guest");
        guestIds(OsName.WINDOWS_SERVER_2025, "windows2022srvNext_64Guest");
        guestIds(OsName.LINUX_RED_HAT_ENTERPRISE_2_X, "rhel2Guest");
        guestIds(OsName.LINUX_RED_HAT_ENTERPRISE_3_X, "rhel3Guest", "rhel3_64Guest");
        guestIds(OsName.LINUX_RED_HAT_ENTERPRISE_4_X, "rhel4Guest", "rhel4_64Guest");
        guestIds(OsName.LINUX_RED_HAT_ENTERPRISE_5_X, "rhel5Guest", "rhel5_64Guest");
        guestIds(OsName.LINUX_RED_HAT_ENTERPRISE_6_X, "rhel6Guest", "rhel6_64Guest");
        guestIds(OsName.LINUX_RED_HAT_ENTERPRISE_7_X, "rhel7Guest", "rhel7_64Guest");
        guestIds(OsName.LINUX_RED_HAT_ENTERPRISE_8_X, "rhel8_64Guest");
        guestIds(OsName.LINUX_RED_HAT_ENTERPRISE_9_X, "rhel9_64Guest");
        // CentOS ids other than 7 have no versioned constant and land on LINUX_CENTOS.
        guestIds(OsName.LINUX_CENTOS, "centosGuest", "centos64Guest", "centos6Guest", "centos6_64Guest",
                "centos8_64Guest", "centos9_64Guest");
        guestIds(OsName.LINUX_CENTOS_7_X, "centos7Guest", "centos7_64Guest");
        guestIds(OsName.LINUX_ORACLE, "oracleLinuxGuest", "oracleLinux64Guest");
        guestIds(OsName.LINUX_ORACLE_6_X, "oracleLinux6Guest", "oracleLinux6_64Guest");
        guestIds(OsName.LINUX_ORACLE_7_X, "oracleLinux7Guest", "oracleLinux7_64Guest");
        guestIds(OsName.LINUX_ORACLE_8_X, "oracleLinux8_64Guest");
        guestIds(OsName.LINUX_ORACLE_9_X, "oracleLinux9_64Guest");
        guestIds(OsName.LINUX_UBUNTU, "ubuntuGuest", "ubuntu64Guest");
        // Debian 4 to 10 share the undefined Debian name; only 11 and 12 have their own constants.
        guestIds(OsName.LINUX_DEBIAN, "debian4Guest", "debian4_64Guest", "debian5Guest", "debian5_64Guest",
                "debian6Guest", "debian6_64Guest", "debian7Guest", "debian7_64Guest", "debian8Guest", "debian8_64Guest",
                "debian9Guest", "debian9_64Guest", "debian10Guest", "debian10_64Guest");
        guestIds(OsName.LINUX_DEBIAN_11, "debian11Guest", "debian11_64Guest");
        guestIds(OsName.LINUX_DEBIAN_12, "debian12Guest", "debian12_64Guest");
        guestIds(OsName.LINUX_SUSE, "suseGuest", "suse64Guest", "slesGuest", "sles64Guest");
        guestIds(OsName.LINUX_SUSE_10, "sles10Guest", "sles10_64Guest");
        guestIds(OsName.LINUX_SUSE_11, "sles11Guest", "sles11_64Guest");
        guestIds(OsName.LINUX_SUSE_12, "sles12Guest", "sles12_64Guest");
        guestIds(OsName.LINUX_SUSE_15, "sles15_64Guest");
        guestIds(OsName.LINUX_AMAZON_2, "amazonlinux2_64Guest");
        // amazonlinux3_64Guest is mapped to Amazon Linux 2023.
        guestIds(OsName.LINUX_AMAZON_2023, "amazonlinux3_64Guest");
        guestIds(OsName.LINUX_ROCKY, "rockylinux_64Guest");
        guestIds(OsName.LINUX_ALMA, "almalinux_64Guest");
        // Generic and Fedora ids show only the family, so they map to ALL_LINUX.
        guestIds(OsName.ALL_LINUX, "otherLinuxGuest", "otherLinux64Guest", "other24xLinuxGuest", "other24xLinux64Guest",
                "other26xLinuxGuest", "other26xLinux64Guest", "other3xLinuxGuest", "other3xLinux64Guest",
                "other4xLinuxGuest", "other4xLinux64Guest", "other5xLinuxGuest", "other5xLinux64Guest",
                "genericLinuxGuest", "fedoraGuest", "fedora64Guest");
        guestIds(OsName.SOLARIS_9, "solaris9Guest");
        guestIds(OsName.SOLARIS_10, "solaris10Guest", "solaris10_64Guest");
        guestIds(OsName.SOLARIS_11, "solaris11_64Guest");
        // Darwin ids up to 22 map to ALL_MAC; only darwin23_64Guest has a version constant,
        // MAC_14.
        guestIds(OsName.ALL_MAC, "darwinGuest", "darwin64Guest", "darwin10Guest", "darwin10_64Guest", "darwin11Guest",
                "darwin11_64Guest", "darwin12_64Guest", "darwin13_64Guest", "darwin14_64Guest", "darwin15_64Guest",
                "darwin16_64Guest", "darwin17_64Guest", "darwin18_64Guest", "darwin19_64Guest", "darwin20_64Guest",
                "darwin21_64Guest", "darwin22_64Guest");
        guestIds(OsName.MAC_14, "darwin23_64Guest");
    }

    /**
     * Each key is lower-cased so that the lookup, which lower-cases its input the same way,
     * ignores case.
     */
    private static void guestIds(OsName name, String... ids) {
        for (String id : ids) {
            GUEST_IDS.put(id.toLowerCase(Locale.ROOT), name);
        }
    }

    @Override
    public OsName normalizeName(String os) {
        // Null skips the table; blank input becomes "" and misses it, after which the parent
        // returns UNKNOWN. E.g. " RHEL7_64Guest " trims and lowers to a hit on
        // LINUX_RED_HAT_ENTERPRISE_7_X.
        OsName byGuestId = os == null ? null : GUEST_IDS.get(os.trim().toLowerCase(Locale.ROOT));
        // A miss goes to the text rules with the untouched input, e.g. "Microsoft Windows Server
        // 2016 or later (64-bit)" finds the "windows server 2016" rule.
        return byGuestId != null ? byGuestId : super.normalizeName(os);
    }
}

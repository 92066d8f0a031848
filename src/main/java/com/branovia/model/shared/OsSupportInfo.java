/*
 * Decides whether one package fits a machine, through isSupported, which chains three checks: the
 * family must match exactly, the architecture passes with ALL, UNKNOWN or null as wildcards on
 * either side, and then the OS name is checked. Names are matched through the static group lists.
 * A group name such as LINUX_UBUNTU or ALL_LINUX covers every name in its list, and a machine that
 * reports a group name fits any version of that group. The lists are built once when the class
 * loads. Equality and hashing cover family, architecture, the ordered name list and the package
 * name.
 */
package com.branovia.model.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Which operating systems one package of a tool supports: the OS family, the architecture and the
 * supported OS names. An empty list of names means every OS of the family.
 */
public class OsSupportInfo implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each group list starts with its own group name, so a machine that reports just the group
     * name (LINUX_UBUNTU) is found in the list like any version. names() makes these shared lists
     * unmodifiable.
     */
    public static final List<OsName> ALL_WINDOWS_NAMES = names(OsName.ALL_WINDOWS, OsName.WINDOWS_3_1,
            OsName.WINDOWS_95, OsName.WINDOWS_XP, OsName.WINDOWS_98, OsName.WINDOWS_VISTA, OsName.WINDOWS_7,
            OsName.WINDOWS_8, OsName.WINDOWS_8_1, OsName.WINDOWS_10, OsName.WINDOWS_11, OsName.WINDOWS_NT,
            OsName.WINDOWS_MILLENIUM, OsName.WINDOWS_2000, OsName.WINDOWS_SERVER_2003, OsName.WINDOWS_SERVER_2003_R2,
            OsName.WINDOWS_SERVER_2008, OsName.WINDOWS_SERVER_2008_R2, OsName.WINDOWS_SERVER_2012,
            OsName.WINDOWS_SERVER_2012_R2, OsName.WINDOWS_SERVER_2016, OsName.WINDOWS_SERVER_2019,
            OsName.WINDOWS_SERVER_2022, OsName.WINDOWS_SERVER_2025);

    public static final List<OsName> ALL_LINUX_CENTOS_NAMES = names(OsName.LINUX_CENTOS, OsName.LINUX_CENTOS_7_X);

    public static final List<OsName> ALL_LINUX_RED_HAT_ENTERPRISE_NAMES = names(OsName.LINUX_RED_HAT_ENTERPRISE,
            OsName.LINUX_RED_HAT_ENTERPRISE_2_X, OsName.LINUX_RED_HAT_ENTERPRISE_3_X,
            OsName.LINUX_RED_HAT_ENTERPRISE_4_X, OsName.LINUX_RED_HAT_ENTERPRISE_5_X,
            OsName.LINUX_RED_HAT_ENTERPRISE_6_X, OsName.LINUX_RED_HAT_ENTERPRISE_7_X,
            OsName.LINUX_RED_HAT_ENTERPRISE_8_X, OsName.LINUX_RED_HAT_ENTERPRISE_9_X);

    public static final List<OsName> ALL_LINUX_ALMA_NAMES = names(OsName.ALMA_LINUX, OsName.ALMA_LINUX_8,
            OsName.ALMA_LINUX_9);

    public static final List<OsName> ALL_LINUX_DEBIAN_NAMES = names(OsName.LINUX_DEBIAN, OsName.LINUX_DEBIAN_11,
            OsName.LINUX_DEBIAN_12);

    public static final List<OsName> ALL_LINUX_UBUNTU_NAMES = names(OsName.LINUX_UBUNTU, OsName.LINUX_UBUNTU_16_X,
            OsName.LINUX_UBUNTU_18_X, OsName.LINUX_UBUNTU_20_X, OsName.LINUX_UBUNTU_22_X, OsName.LINUX_UBUNTU_24_X);

    public static final List<OsName> ALL_LINUX_SUSE_NAMES = names(OsName.LINUX_SUSE, OsName.LINUX_SUSE_9,
            OsName.LINUX_SUSE_10, OsName.LINUX_SUSE_11, OsName.LINUX_SUSE_11_4, OsName.LINUX_SUSE_12,
            OsName.LINUX_SUSE_12_1, OsName.LINUX_SUSE_12_2, OsName.LINUX_SUSE_12_3, OsName.LINUX_SUSE_12_4,
            OsName.LINUX_SUSE_12_5, OsName.LINUX_SUSE_15, OsName.LINUX_SUSE_15_1, OsName.LINUX_SUSE_15_2,
            OsName.LINUX_SUSE_15_3, OsName.LINUX_SUSE_15_4, OsName.LINUX_SUSE_15_5, OsName.LINUX_SUSE_15_6);

    public static final List<OsName> ALL_LINUX_AMAZON_NAMES = names(OsName.LINUX_AMAZON, OsName.LINUX_AMAZON_2,
            OsName.LINUX_AMAZON_2015_09, OsName.LINUX_AMAZON_2016_03, OsName.LINUX_AMAZON_2016_09,
            OsName.LINUX_AMAZON_2017_03, OsName.LINUX_AMAZON_2017_09, OsName.LINUX_AMAZON_2018_03,
            OsName.LINUX_AMAZON_2018_09, OsName.LINUX_AMAZON_2023);

    public static final List<OsName> ALL_LINUX_ORACLE_NAMES = names(OsName.LINUX_ORACLE, OsName.LINUX_ORACLE_5_X,
            OsName.LINUX_ORACLE_6_X, OsName.LINUX_ORACLE_7_X, OsName.LINUX_ORACLE_8_X, OsName.LINUX_ORACLE_9_X);

    public static final List<OsName> ALL_LINUX_ROCKY_NAMES = names(OsName.ROCKY_LINUX, OsName.ROCKY_LINUX_8_X,
            OsName.ROCKY_LINUX_9_X);

    /**
     * These are private and reached only through group(); no larger group list includes them.
     */
    private static final List<OsName> ALL_SOLARIS_NAMES = names(OsName.SOLARIS, OsName.SOLARIS_9, OsName.SOLARIS_10,
            OsName.SOLARIS_11);

    private static final List<OsName> ALL_AIX_NAMES = names(OsName.AIX, OsName.AIX_6_1, OsName.AIX_7_1,
            OsName.AIX_7_2, OsName.AIX_7_3);

    private static final List<OsName> ALL_MAC_NAMES = names(OsName.MAC, OsName.MAC_14);

    /**
     * Must stay below every Linux list it copies, because static fields initialise in textual
     * order. Placed earlier, linuxNames() would read those lists while still null, addAll would
     * throw, and class loading would fail.
     */
    private static final List<OsName> ALL_LINUX_NAMES = linuxNames();

    private OsFamily family;
    private OsArchitecture architecture;
    /**
     * Starts empty, which isNameSupported reads as no name restriction; a null list given to the
     * setter reads the same way.
     */
    private List<OsName> supportedOses = new ArrayList<OsName>();
    private String packageName;

    public OsSupportInfo() {
    }

    public OsFamily getFamily() {
        return family;
    }

    public void setFamily(OsFamily family) {
        this.family = family;
    }

    public OsArchitecture getArchitecture() {
        return architecture;
    }

    public void setArchitecture(OsArchitecture architecture) {
        this.architecture = architecture;
    }

    /**
     * Returns the live list, so adding to it both narrows isSupported and changes equals and
     * hashCode; an instance held in a hash set must not be changed this way.
     */
    public List<OsName> getSupportedOses() {
        return supportedOses;
    }

    public void setSupportedOses(List<OsName> supportedOses) {
        this.supportedOses = supportedOses;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Whether this package fits a machine with the given OS: the family must match, the
     * architecture must match unless either side is ALL or unknown, and the OS name must be one of
     * the supported names or be covered by a supported name that stands for a whole group (for
     * example LINUX_UBUNTU covers LINUX_UBUNTU_22_X). A machine whose OS name is unknown or only
     * names a group fits whenever family and architecture do.
     */
    public boolean isSupported(OsInfo osInfo) {
        // A null OsInfo, an unset family here or a different family on the machine rejects at
        // once; UNKNOWN only matches UNKNOWN.
        if (osInfo == null || family == null || !family.equals(osInfo.getFamily())) {
            return false;
        }
        return isArchitectureSupported(osInfo.getArchitecture()) && isNameSupported(osInfo.getName());
    }

    private boolean isArchitectureSupported(OsArchitecture machineArchitecture) {
        // An unset, ALL or UNKNOWN package architecture accepts any machine, so a package set to
        // ALL fits both x32 and x64 machines.
        if (architecture == null || architecture == OsArchitecture.ALL || architecture == OsArchitecture.UNKNOWN) {
            return true;
        }
        // Likewise, a machine with an unset, ALL or UNKNOWN architecture passes any package
        // architecture. Only two concrete values must be equal, so x64 against sparc64 fails.
        if (machineArchitecture == null || machineArchitecture == OsArchitecture.ALL
                || machineArchitecture == OsArchitecture.UNKNOWN) {
            return true;
        }
        return architecture == machineArchitecture;
    }

    private boolean isNameSupported(OsName machineOsName) {
        // No list or an empty one puts no limit on the name, so only family and architecture
        // decide.
        if (supportedOses == null || supportedOses.isEmpty()) {
            return true;
        }
        if (machineOsName == null || machineOsName == OsName.UNKNOWN) {
            return true;
        }
        if (supportedOses.contains(machineOsName)) {
            return true;
        }
        // Looked up once, outside the loop; it is null when the machine reports a single version
        // rather than a group.
        List<OsName> machineGroup = group(machineOsName);
        for (OsName supported : supportedOses) {
            List<OsName> supportedGroup = group(supported);
            // The package lists a group that holds the machine's version. For example, supported
            // [LINUX_UBUNTU] with machine LINUX_UBUNTU_22_X gives ALL_LINUX_UBUNTU_NAMES, which
            // contains it, so the result is true.
            if (supportedGroup != null && supportedGroup.contains(machineOsName)) {
                return true;
            }
            // The machine reports a group that holds a supported version: machine ALL_WINDOWS with
            // supported [WINDOWS_10] passes, because ALL_WINDOWS_NAMES contains WINDOWS_10. Two
            // different single versions, such as WINDOWS_10 against WINDOWS_11, have no group and
            // fall through to false.
            if (machineGroup != null && machineGroup.contains(supported)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The names a group name stands for, or null if the name is a single OS version.
     */
    private static List<OsName> group(OsName name) {
        // The name must not be null, since a switch on a null enum throws; isNameSupported returns
        // early for a null machine name before calling here. Groups are one level deep, except
        // that ALL_LINUX's list already holds every Linux distribution name and version.
        switch (name) {
            case ALL_WINDOWS:
                return ALL_WINDOWS_NAMES;
            case ALL_LINUX:
                return ALL_LINUX_NAMES;
            case LINUX_CENTOS:
                return ALL_LINUX_CENTOS_NAMES;
            case LINUX_RED_HAT_ENTERPRISE:
                return ALL_LINUX_RED_HAT_ENTERPRISE_NAMES;
            case ALMA_LINUX:
                return ALL_LINUX_ALMA_NAMES;
            case LINUX_DEBIAN:
                return ALL_LINUX_DEBIAN_NAMES;
            case LINUX_UBUNTU:
                return ALL_LINUX_UBUNTU_NAMES;
            case LINUX_SUSE:
                return ALL_LINUX_SUSE_NAMES;
            case LINUX_AMAZON:
                return ALL_LINUX_AMAZON_NAMES;
            case LINUX_ORACLE:
                return ALL_LINUX_ORACLE_NAMES;
            case ROCKY_LINUX:
                return ALL_LINUX_ROCKY_NAMES;
            case SOLARIS:
                return ALL_SOLARIS_NAMES;
            case AIX:
                return ALL_AIX_NAMES;
            case MAC:
                return ALL_MAC_NAMES;
            default:
                return null;
        }
    }

    /**
     * Wraps the varargs array in a fixed-size, read-only view, so the shared public lists cannot
     * be changed through them; add or set throws UnsupportedOperationException.
     */
    private static List<OsName> names(OsName... names) {
        return Collections.unmodifiableList(Arrays.asList(names));
    }

    /**
     * Flattens ALL_LINUX followed by every Linux distribution list, group names included.
     * Supported ALL_LINUX then covers LINUX_SUSE_15_6, for example, with a single contains check.
     */
    private static List<OsName> linuxNames() {
        List<OsName> result = new ArrayList<OsName>();
        result.add(OsName.ALL_LINUX);
        result.addAll(ALL_LINUX_CENTOS_NAMES);
        result.addAll(ALL_LINUX_RED_HAT_ENTERPRISE_NAMES);
        result.addAll(ALL_LINUX_ALMA_NAMES);
        result.addAll(ALL_LINUX_DEBIAN_NAMES);
        result.addAll(ALL_LINUX_UBUNTU_NAMES);
        result.addAll(ALL_LINUX_SUSE_NAMES);
        result.addAll(ALL_LINUX_AMAZON_NAMES);
        result.addAll(ALL_LINUX_ORACLE_NAMES);
        result.addAll(ALL_LINUX_ROCKY_NAMES);
        return Collections.unmodifiableList(result);
    }

    /**
     * Combines the same four fields that equals compares, with null as 0, so equal objects hash
     * alike; the list hash depends on element order.
     */
    @Override
    public int hashCode() {
        int result = 1;
        result = 31 * result + (family == null ? 0 : family.hashCode());
        result = 31 * result + (architecture == null ? 0 : architecture.hashCode());
        result = 31 * result + (supportedOses == null ? 0 : supportedOses.hashCode());
        result = 31 * result + (packageName == null ? 0 : packageName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        OsSupportInfo other = (OsSupportInfo) obj;
        // Enums compare by identity. The names compare as lists, so order matters: [WINDOWS_10,
        // WINDOWS_11] and [WINDOWS_11, WINDOWS_10] are unequal, although isSupported answers the
        // same for both.
        return family == other.family && architecture == other.architecture
                && (supportedOses == null ? other.supportedOses == null : supportedOses.equals(other.supportedOses))
                && (packageName == null ? other.packageName == null : packageName.equals(other.packageName));
    }
}

/*
 * Holder that stores the three values given to its constructor and returns them unchanged. It does
 * not check them for null or against one another, e.g. a LINUX family beside a Windows name.
 */
package com.branovia.os;

public class OsPropertiesImpl implements OsProperties {

    private final OsFamily osFamily;

    private final OsArchitecture osArchitecture;

    private final OsName osName;

    public OsPropertiesImpl(OsFamily osFamily, OsArchitecture osArchitecture, OsName osName) {
        this.osFamily = osFamily;
        this.osArchitecture = osArchitecture;
        this.osName = osName;
    }

    @Override
    public OsFamily getOsFamily() {
        return osFamily;
    }

    @Override
    public OsArchitecture getOsArchitecture() {
        return osArchitecture;
    }

    @Override
    public OsName getOsName() {
        return osName;
    }
}

/*
 * Holds a machine's OS as a family, an architecture and a name, all null until set.
 * OsSupportInfo.isSupported reads all three. It treats a null or UNKNOWN architecture or name as
 * matching anything, but a null family never matches.
 */
package com.branovia.model.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * The operating system of a machine.
 */
public class OsInfo implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private OsFamily family;
    private OsArchitecture architecture;
    private OsName name;

    public OsInfo() {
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

    public OsName getName() {
        return name;
    }

    public void setName(OsName name) {
        this.name = name;
    }
}

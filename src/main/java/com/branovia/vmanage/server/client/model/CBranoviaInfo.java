/*
 * Carries two lists together: the service packages on offer as full CBranoviaPackage objects, and
 * the installed packages by name only.
 */
package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.List;

/**
 * The service packages that can be deployed, and the names of those installed on the selected
 * servers.
 */
public class CBranoviaInfo implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private List<CBranoviaPackage> branoviaPackageList;
    private List<String> installedPackages;

    public CBranoviaInfo() {
    }

    public List<CBranoviaPackage> getBranoviaPackageList() {
        return branoviaPackageList;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to that list show through
     * here; both lists start null.
     */
    public void setBranoviaPackageList(List<CBranoviaPackage> branoviaPackageList) {
        this.branoviaPackageList = branoviaPackageList;
    }

    public List<String> getInstalledPackages() {
        return installedPackages;
    }

    public void setInstalledPackages(List<String> installedPackages) {
        this.installedPackages = installedPackages;
    }
}

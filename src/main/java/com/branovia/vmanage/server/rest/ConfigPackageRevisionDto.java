/*
 * Plain data holder whose three string fields match those of ConfigPackageDto, to which it is
 * attached as config. All three start null, and the class does no checks on them.
 */
package com.branovia.vmanage.server.rest;

/**
 * One revision of a configuration package as the REST API takes it.
 */
public class ConfigPackageRevisionDto {

    private String name;

    private String vagentName;

    private String vagentVersion;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVagentName() {
        return vagentName;
    }

    public void setVagentName(String vagentName) {
        this.vagentName = vagentName;
    }

    public String getVagentVersion() {
        return vagentVersion;
    }

    public void setVagentVersion(String vagentVersion) {
        this.vagentVersion = vagentVersion;
    }
}

/*
 * Plain data holder with no logic: a package name, the vAgent it belongs to and a nested
 * ConfigPackageRevisionDto. The revision repeats the name and vAgent fields, and nothing here
 * keeps the two sets equal.
 */
package com.branovia.vmanage.server.rest;

/**
 * A configuration (management) package of a vAgent as the REST API takes it, with its current
 * revision.
 */
public class ConfigPackageDto {

    private String name;

    private String vagentName;

    private String vagentVersion;

    /**
     * Null until set; the setter stores the given revision object itself, not a copy.
     */
    private ConfigPackageRevisionDto config;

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

    public ConfigPackageRevisionDto getConfig() {
        return config;
    }

    public void setConfig(ConfigPackageRevisionDto config) {
        this.config = config;
    }
}

/*
 * Fills gaps between a posted ConfigPackageDto and its nested config so that name, vagent name and
 * vagent version agree when one side leaves them null.
 */
package com.branovia.vmanage.server.rest;

class PackageDtoUtils {

    /**
     * Does nothing without a config. Package values fill the config first, then config values fill
     * the package, and only null fields are filled, so a value set on both sides is kept on each.
     * Example: package name "a" with a null config name gives the config "a"; a null package
     * version with config version "2" gives the package "2".
     */
    static void ensureCompletenessOfPostedDto(ConfigPackageDto pkg) {

        if (pkg.getConfig() == null) {
            return;
        }
        copyDtoFieldFromPackageToCurrentRevision(pkg);
        copyDtoFieldFromCurrentRevisionToPackage(pkg);
    }

    private static void copyDtoFieldFromCurrentRevisionToPackage(ConfigPackageDto pkg) {

        if (pkg.getName() == null) {
            pkg.setName(pkg.getConfig().getName());
        }
        if (pkg.getVagentName() == null) {
            pkg.setVagentName(pkg.getConfig().getVagentName());
        }
        if (pkg.getVagentVersion() == null) {
            pkg.setVagentVersion(pkg.getConfig().getVagentVersion());
        }
    }

    private static void copyDtoFieldFromPackageToCurrentRevision(ConfigPackageDto pkg) {

        if (pkg.getConfig().getName() == null) {
            pkg.getConfig().setName(pkg.getName());
        }
        if (pkg.getConfig().getVagentName() == null) {
            pkg.getConfig().setVagentName(pkg.getVagentName());
        }
        if (pkg.getConfig().getVagentVersion() == null) {
            pkg.getConfig().setVagentVersion(pkg.getVagentVersion());
        }
    }
}

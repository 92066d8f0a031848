package com.branovia.licensing;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;

/**
 * Looks for the licence file in its locations, in order.
 * <p>
 * This program knows no licence file format, so it accepts no file: a file found in a location is
 * reported and refused, and the installation runs on its trial.
 */
public class LicenseResourceScanner {

    private static final Logger log = LoggerFactory.getLogger(LicenseResourceScanner.class);

    private Resource[] locations;

    public void setLocations(Resource[] locations) {
        this.locations = locations;
    }

    public Resource[] getLocations() {
        return locations;
    }

    /**
     * The first licence file found that is valid, or null when there is none.
     */
    public Resource findValidLicense() {
        // No locations configured means no licence.
        if (locations == null) {
            return null;
        }
        for (Resource location : locations) {
            // Null entries and missing files are skipped. Every location is checked, so each file
            // found is logged, not just the first.
            if (location != null && location.exists()) {
                log.warn("Licence file {} found, but its format is not one this program can verify: not accepted",
                        location.getDescription());
            }
        }
        // Null in every case, because no file is accepted.
        return null;
    }

    public boolean hasValidLicense() {
        return findValidLicense() != null;
    }
}

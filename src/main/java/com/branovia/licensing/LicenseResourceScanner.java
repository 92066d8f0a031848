package com.branovia.licensing;

import org.springframework.core.io.Resource;

/**
 * Looks for the licence file in its locations, in order.
 */
public class LicenseResourceScanner {

    private Resource[] locations;

    public void setLocations(Resource[] locations) {
        this.locations = locations;
    }
}

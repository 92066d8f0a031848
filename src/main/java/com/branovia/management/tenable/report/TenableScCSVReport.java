package com.branovia.management.tenable.report;

import org.springframework.core.io.Resource;

/**
 * The Tenable.sc CSV report's configuration, read from the first of its locations that exists.
 */
public class TenableScCSVReport {

    private Resource[] locations;

    /**
     * The array is kept as given, not copied. Its order decides which location is read.
     */
    public void setLocations(Resource[] locations) {
        this.locations = locations;
    }
}

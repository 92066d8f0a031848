package com.branovia.es;

/**
 * The configuration handed to the execution server.
 */
public class EsConfig {

    /**
     * Stored as given, not copied.
     */
    private EsSystemSettings systemSettings;

    public EsSystemSettings getSystemSettings() {
        return systemSettings;
    }

    public void setSystemSettings(EsSystemSettings systemSettings) {
        this.systemSettings = systemSettings;
    }
}

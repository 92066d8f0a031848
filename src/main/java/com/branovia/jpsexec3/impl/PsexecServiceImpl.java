package com.branovia.jpsexec3.impl;

import com.branovia.jpsexec3.PsexecService;
import com.branovia.jpsexec3.smbj.SmbjSmbFactory;

/**
 * Configured through setters, not a constructor, so both fields stay null until they are set.
 */
public class PsexecServiceImpl implements PsexecService {

    private SmbjSmbFactory smbFactory;
    private String otsFileSystemFallbackLocation;

    public void setSmbFactory(SmbjSmbFactory smbFactory) {
        this.smbFactory = smbFactory;
    }

    /**
     * Where the one-time service executable is read from when it isn't on the classpath.
     */
    public void setOtsFileSystemFallbackLocation(String otsFileSystemFallbackLocation) {
        this.otsFileSystemFallbackLocation = otsFileSystemFallbackLocation;
    }
}

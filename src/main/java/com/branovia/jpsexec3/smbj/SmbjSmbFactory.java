package com.branovia.jpsexec3.smbj;

/**
 * Opens the SMB sessions of the psexec service.
 */
public class SmbjSmbFactory {
}

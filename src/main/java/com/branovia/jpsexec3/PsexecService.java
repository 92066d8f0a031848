package com.branovia.jpsexec3;

/**
 * Runs programs on Windows machines over SMB. Nothing in this program calls it yet.
 */
public interface PsexecService {
}

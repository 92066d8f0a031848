package com.branovia.core.discovery.backend.entities;

/**
 * Where a discovery of backends stands: not started on any backend yet, running, ended on every
 * backend, or ended with a failure on at least one.
 */
public enum DiscoveryStatus {
    /**
     * readDiscoveryStatus stores only COMPLETED or FAILED; NONE and IN_PROGRESS are returned
     * without being stored.
     */
    NONE,
    IN_PROGRESS,
    COMPLETED,
    FAILED
}

package com.branovia.management.discovery.monitoring.entities;

import com.branovia.model.DiscoverySource;

/**
 * Follows one discovery source and keeps the servers found there up to date. The scheduler sets
 * the source, calls init, then startMonitor (connect, read everything once), then doMonitor once
 * per cycle, waiting the sleep time for success or for error between cycles; close ends it. After
 * a failure the scheduler closes the monitor and starts it again (init, startMonitor).
 */
public interface DiscoverySourceMonitor<T extends DiscoverySource> extends AutoCloseable {

    T getDiscoverySource();

    void setDiscoverySource(T discoverySource);

    /**
     * Prepares the monitor; the notifier is to be run when the monitor changed what is known of
     * the source's servers.
     */
    void init(Runnable notifier);

    void startMonitor();

    void doMonitor();

    long getSleepTimeForSuccess();

    long getSleepTimeForError();

    @Override
    void close();
}

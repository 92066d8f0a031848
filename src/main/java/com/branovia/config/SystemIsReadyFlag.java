package com.branovia.config;

/**
 * Set once the server has finished starting: the execution server is configured, the servers are
 * loaded into it and the tasks left from the previous run are ended. Tasks are dispatched only
 * after that.
 */
public final class SystemIsReadyFlag {

    /**
     * Volatile because it is set by the starting thread and read by the dispatching threads. Once
     * set, it is never cleared.
     */
    private static volatile boolean ready;

    private SystemIsReadyFlag() {
    }

    public static boolean isReady() {
        return ready;
    }

    public static void setReady() {
        ready = true;
    }
}

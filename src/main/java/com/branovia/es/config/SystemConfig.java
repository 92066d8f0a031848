package com.branovia.es.config;

/**
 * The execution server's settings that the rest of the server reads: how many operations may run
 * at once, and whether the machines reached over the web protocol are suspended while the server
 * starts. The execution server sets them when it is configured; until then the defaults hold.
 */
public final class SystemConfig {

    /** One operation per consumer, with the default number of consumers (setting csConsumerSize). */
    public static final int DEFAULT_MAX_ALLOWED_CONCURRENT_OPERATIONS = 10;

    private static final SystemConfig INSTANCE = new SystemConfig();

    /**
     * volatile, so a value set while configuring is seen by every reading thread without locking.
     */
    private volatile int numberOfMaxAllowedConcurrentOperations = DEFAULT_MAX_ALLOWED_CONCURRENT_OPERATIONS;

    /**
     * Null means never set. The caller's default then applies.
     */
    private volatile Boolean suspendAllButWebOnStartup;

    private SystemConfig() {
    }

    public static SystemConfig getInstance() {
        return INSTANCE;
    }

    public int getNumberOfMaxAllowedConcurrentOperations() {
        return numberOfMaxAllowedConcurrentOperations;
    }

    public void setNumberOfMaxAllowedConcurrentOperations(int numberOfMaxAllowedConcurrentOperations) {
        // There is no range check: zero or a negative value is stored as given.
        this.numberOfMaxAllowedConcurrentOperations = numberOfMaxAllowedConcurrentOperations;
    }

    /**
     * Whether the machines reached over the web protocol are marked not available while the
     * server starts; the given default when it was never set.
     */
    public boolean shouldSuspendAllButWebOnStartup(boolean defaultValue) {
        // The field is read once, so a concurrent reset to null between the check and the unboxing
        // cannot throw.
        Boolean value = suspendAllButWebOnStartup;
        return value == null ? defaultValue : value;
    }

    public void setSuspendAllButWebOnStartup(Boolean suspendAllButWebOnStartup) {
        this.suspendAllButWebOnStartup = suspendAllButWebOnStartup;
    }
}

package com.branovia.automation.tasks.utils;

import java.util.function.Consumer;

/**
 * How the watchdog watches one agent task item: how long the item may take to complete (in
 * milliseconds), whether an item still unfinished then is failed, and whom to tell (with the
 * item's id) when the time is up.
 */
public class AutomationTaskWatchDogTaskConfig {

    /**
     * In milliseconds, counted from the moment the watch starts.
     */
    private final long completionTimeout;

    /**
     * When false, an item still unfinished at the timeout is not failed, but the notifier is still
     * told.
     */
    private final boolean failUnfinishedUnconditionally;

    /**
     * May be null, in which case no one is told.
     */
    private final Consumer<Long> timeoutNotifier;

    public AutomationTaskWatchDogTaskConfig(long completionTimeout, boolean failUnfinishedUnconditionally,
            Consumer<Long> timeoutNotifier) {
        this.completionTimeout = completionTimeout;
        this.failUnfinishedUnconditionally = failUnfinishedUnconditionally;
        this.timeoutNotifier = timeoutNotifier;
    }

    public long getCompletionTimeout() {
        return completionTimeout;
    }

    public boolean isFailUnfinishedUnconditionally() {
        return failUnfinishedUnconditionally;
    }

    public Consumer<Long> getTimeoutNotifier() {
        return timeoutNotifier;
    }
}

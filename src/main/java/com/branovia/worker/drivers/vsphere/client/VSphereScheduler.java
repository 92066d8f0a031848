package com.branovia.worker.drivers.vsphere.client;

import com.google.common.util.concurrent.RateLimiter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Keeps the calls made to each vCenter within its discovery source's call rate limit (calls per
 * second). A source without a limit is called as fast as the calls come.
 */
@Component
public class VSphereScheduler {

    private final Map<String, RateLimiter> limiters = new ConcurrentHashMap<>();

    /**
     * Sets the calls per second allowed for the source; null or less than 1 removes the limit.
     */
    public void setCallRate(String name, Integer callsPerSecond) {
        if (callsPerSecond == null || callsPerSecond < 1) {
            limiters.remove(name);
            return;
        }
        // compute makes the create-or-update atomic for concurrent calls on the same source. An
        // existing limiter is kept and only its rate changes.
        limiters.compute(name, (key, limiter) -> {
            if (limiter == null) {
                return RateLimiter.create(callsPerSecond);
            }
            limiter.setRate(callsPerSecond);
            return limiter;
        });
    }

    /**
     * Waits until the source may be called once more.
     */
    public void acquire(String name) {
        // A null name means no limit. It is checked first because ConcurrentHashMap rejects null
        // keys.
        RateLimiter limiter = name == null ? null : limiters.get(name);
        if (limiter != null) {
            limiter.acquire();
        }
    }
}

package com.branovia.core.time.services;

import org.springframework.stereotype.Service;

/**
 * The current time, read in one place.
 */
@Service
public class TimeService {

    /**
     * Milliseconds since the Unix epoch, as System.currentTimeMillis gives it.
     */
    public long readCurrentTimeMs() {
        return System.currentTimeMillis();
    }
}

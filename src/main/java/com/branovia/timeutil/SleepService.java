package com.branovia.timeutil;

/**
 * Pauses the calling thread.
 */
public interface SleepService {
}

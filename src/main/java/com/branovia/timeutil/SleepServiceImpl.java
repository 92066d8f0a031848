/*
 * Empty implementation of SleepService, declaring no members of its own.
 */
package com.branovia.timeutil;

public class SleepServiceImpl implements SleepService {
}

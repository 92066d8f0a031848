/*
 * Each character is drawn independently and uniformly from the 62 letters and digits by the
 * instance's own SecureRandom.
 */
package com.branovia.vmanage.server.utils;

import java.security.SecureRandom;

/**
 * Makes random strings of letters and digits from a SecureRandom.
 */
public class SecureRandomStringProvider {

    private static final char[] SYMBOLS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray();

    private final SecureRandom random = new SecureRandom();

    public String nextString(int length) {
        // A negative length throws here; zero gives the empty string.
        char[] buf = new char[length];
        for (int i = 0; i < length; i++) {
            buf[i] = SYMBOLS[random.nextInt(SYMBOLS.length)];
        }
        return new String(buf);
    }
}

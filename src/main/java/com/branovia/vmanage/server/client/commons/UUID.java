package com.branovia.vmanage.server.client.commons;

/**
 * Makes random (version 4) UUIDs in the browser, for example to name uploads that belong to an
 * element that has not been saved yet.
 */
public class UUID {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private UUID() {
    }

    /**
     * A new random UUID in its usual text form, such as "3f2b8c1e-9a4d-4e7f-b2c6-0d1e2f3a4b5c".
     */
    public static String uuid() {
        char[] uuid = new char[36];
        for (int i = 0; i < uuid.length; i++) {
            if (i == 8 || i == 13 || i == 18 || i == 23) {
                uuid[i] = '-';
            } else if (i == 14) {
                // version 4: random
                uuid[i] = '4';
            } else {
                // 0 to 15, one hex digit, since Math.random stays below 1.
                int random = (int) (Math.random() * 16);
                if (i == 19) {
                    // variant 10xx
                    random = (random & 0x3) | 0x8;
                }
                uuid[i] = HEX[random];
            }
        }
        return new String(uuid);
    }
}

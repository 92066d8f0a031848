package com.branovia.vmanage.server.shared.filter;

import java.util.Comparator;

/**
 * Orders IP address strings by address value, so "10.0.0.9" comes before "10.0.0.10". Of a
 * string listing several addresses the first one counts. Strings that are not IPv4 addresses come
 * after addresses in text order; null comes first.
 */
public class IpAddressComparator implements Comparator<String> {

    public IpAddressComparator() {
    }

    @Override
    public int compare(String first, String second) {
        if (first == null || second == null) {
            return first == null ? (second == null ? 0 : -1) : 1;
        }
        long a = toNumber(firstAddress(first));
        long b = toNumber(firstAddress(second));
        if (a >= 0 && b >= 0) {
            return a < b ? -1 : (a == b ? 0 : 1);
        }
        if (a >= 0) {
            return -1;
        }
        if (b >= 0) {
            return 1;
        }
        return first.compareTo(second);
    }

    private static String firstAddress(String value) {
        String trimmed = value.trim();
        int end = 0;
        while (end < trimmed.length() && trimmed.charAt(end) != ',' && trimmed.charAt(end) != ' ') {
            end++;
        }
        return trimmed.substring(0, end);
    }

    /**
     * The address as a number, or -1 if it is not an IPv4 address.
     */
    private static long toNumber(String address) {
        String[] octets = address.split("\\.", -1);
        if (octets.length != 4) {
            return -1;
        }
        long result = 0;
        for (String octet : octets) {
            if (octet.isEmpty() || octet.length() > 3) {
                return -1;
            }
            int value = 0;
            for (int i = 0; i < octet.length(); i++) {
                char c = octet.charAt(i);
                if (c < '0' || c > '9') {
                    return -1;
                }
                value = value * 10 + (c - '0');
            }
            if (value > 255) {
                return -1;
            }
            result = result * 256 + value;
        }
        return result;
    }
}

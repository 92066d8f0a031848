package com.branovia.vmanage.server.shared.filter;

import com.branovia.model.shared.MatcherType;

/**
 * Decides whether a column value passes a column filter. The matcher tells how a filter value
 * matches: {@code equals} compares whole values (a missing value equals the empty filter value
 * that stands for blanks), {@code substring} finds the filter text anywhere in the value, and
 * {@code ip} matches the start of any of the addresses listed in the value. substring and ip
 * ignore case.
 */
public final class FilteringProcessor {

    private FilteringProcessor() {
    }

    public static boolean isValid(String filterValue, String value, MatcherType matcherType) {
        String text = value == null ? "" : value;
        String filter = filterValue == null ? "" : filterValue;
        switch (matcherType) {
            case substring:
                return text.toLowerCase().contains(filter.trim().toLowerCase());
            case ip:
                return matchesIp(filter.trim().toLowerCase(), text.toLowerCase());
            case equals:
            default:
                return text.equals(filter);
        }
    }

    /**
     * The value passes when it matches any of the filter values.
     */
    public static boolean isValid(String[] filterValues, String value, MatcherType matcherType) {
        if (filterValues == null) {
            return false;
        }
        for (String filterValue : filterValues) {
            if (isValid(filterValue, value, matcherType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The values pass when any of them matches any of the filter values; no values at all count
     * as one blank value.
     */
    public static boolean isValid(String[] filterValues, String[] values, MatcherType matcherType) {
        if (values == null || values.length == 0) {
            return isValid(filterValues, (String) null, matcherType);
        }
        for (String value : values) {
            if (isValid(filterValues, value, matcherType)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesIp(String filter, String value) {
        if (filter.isEmpty()) {
            return true;
        }
        for (String address : value.split(",")) {
            if (address.trim().startsWith(filter)) {
                return true;
            }
        }
        return false;
    }
}

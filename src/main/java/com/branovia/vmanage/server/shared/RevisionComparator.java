package com.branovia.vmanage.server.shared;

import java.util.Comparator;

/**
 * Orders revision and version strings so that numbers compare by value: "1.9" comes before
 * "1.10". Runs of digits compare as numbers, other text compares case-insensitively; null comes
 * first.
 */
public class RevisionComparator implements Comparator<String> {

    public RevisionComparator() {
    }

    @Override
    public int compare(String first, String second) {
        if (first == null || second == null) {
            return first == null ? (second == null ? 0 : -1) : 1;
        }
        int i = 0;
        int j = 0;
        while (i < first.length() && j < second.length()) {
            int endI = endOfRun(first, i);
            int endJ = endOfRun(second, j);
            String runI = first.substring(i, endI);
            String runJ = second.substring(j, endJ);
            int result;
            if (isDigit(runI.charAt(0)) && isDigit(runJ.charAt(0))) {
                result = compareNumbers(runI, runJ);
            } else {
                result = runI.compareToIgnoreCase(runJ);
            }
            if (result != 0) {
                return result;
            }
            i = endI;
            j = endJ;
        }
        return (first.length() - i) - (second.length() - j);
    }

    private static int endOfRun(String s, int start) {
        boolean digits = isDigit(s.charAt(start));
        int end = start + 1;
        while (end < s.length() && isDigit(s.charAt(end)) == digits) {
            end++;
        }
        return end;
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private static int compareNumbers(String a, String b) {
        String x = stripLeadingZeros(a);
        String y = stripLeadingZeros(b);
        if (x.length() != y.length()) {
            return x.length() - y.length();
        }
        return x.compareTo(y);
    }

    private static String stripLeadingZeros(String s) {
        int start = 0;
        while (start < s.length() - 1 && s.charAt(start) == '0') {
            start++;
        }
        return s.substring(start);
    }
}

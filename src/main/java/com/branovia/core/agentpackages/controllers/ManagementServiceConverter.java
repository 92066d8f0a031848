package com.branovia.core.agentpackages.controllers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Converts the values of management package properties.
 */
@Component
public class ManagementServiceConverter {

    /**
     * The values of an ARRAY_TEXT property, stored as "len1,len2,...:content" with the values
     * concatenated in content; e.g. "5,3:firstsec" gives [first, sec]. A text without that header
     * (no colon, or one at the start, or lengths that are not numbers) is one value; empty
     * values are left out, and null or empty text gives none.
     */
    public List<String> arrayTextToStringList(String values) {
        if (values == null || values.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> result = new ArrayList<>();
        int lengthSeparator = values.indexOf(':');
        // -1 (no colon) and 0 (colon first, as in ":abc") both mean there is no header, so the
        // whole text is one value.
        if (lengthSeparator < 1) {
            result.add(values);
            return result;
        }
        String[] lengths = values.substring(0, lengthSeparator).split(",");
        int[] parsed = new int[lengths.length];
        try {
            for (int i = 0; i < lengths.length; i++) {
                parsed[i] = Integer.parseInt(lengths[i]);
            }
        } catch (NumberFormatException e) {
            // One header part that is not a number, e.g. "a,3:xyz", makes the whole text one
            // value.
            result.add(values);
            return result;
        }
        // Only the first colon ends the header, so content may hold colons: "3:a:b" gives [a:b].
        String content = values.substring(lengthSeparator + 1);
        int start = 0;
        for (int length : parsed) {
            // A zero length gives no value but still takes its place in the sequence; start moves
            // on by every length.
            if (length > 0) {
                result.add(content.substring(start, start + length));
            }
            start += length;
        }
        return result;
    }
}

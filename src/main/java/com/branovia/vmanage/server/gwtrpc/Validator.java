/*
 * Rejects any string that HTML 4 escaping changes. For example, "a<b" becomes "a&lt;b" and throws,
 * while plain text passes.
 */
package com.branovia.vmanage.server.gwtrpc;

import org.apache.commons.text.StringEscapeUtils;

public class Validator {

    public static void validateXSS(String input) {
        String escaped = StringEscapeUtils.escapeHtml4(input);
        if (!input.equals(escaped)) {
            throw new IllegalArgumentException("Input contains html code, couldn't be saved");
        }
    }
}

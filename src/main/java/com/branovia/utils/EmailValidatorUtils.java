package com.branovia.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * E-mail address lists as the settings keep them: addresses separated by ";" (the delimiter the
 * client uses when it validates the list).
 */
@Component
public class EmailValidatorUtils {

    private static final String DELIMITER = ";";

    @Autowired
    private EmailValidator emailValidator;

    /**
     * The list with white space and empty entries removed, for example "a@x.org ; ;b@y.org" gives
     * "a@x.org;b@y.org"; null for null.
     */
    public String normalizeRawEmails(String rawEmails) {
        if (rawEmails == null) {
            return null;
        }
        return String.join(DELIMITER, split(rawEmails.replaceAll("\\s", "")));
    }

    /**
     * True when every address of the list is valid; an empty list is valid, null is not.
     */
    public boolean isListValid(String emails) {
        if (emails == null) {
            return false;
        }
        // Empty entries are skipped, so ";;" is an empty list and counts as valid.
        for (String email : split(emails)) {
            if (!emailValidator.isValid(email)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The addresses of the list; empty for null.
     */
    public String[] convertEmailsToArray(String emails) {
        if (emails == null) {
            return new String[0];
        }
        return split(emails).toArray(new String[0]);
    }

    private List<String> split(String emails) {
        List<String> result = new ArrayList<String>();
        // String.split drops trailing empty parts; the empty ones in between are dropped below.
        for (String email : emails.split(DELIMITER)) {
            String trimmed = email.trim();
            if (!trimmed.isEmpty()) {
                result.add(trimmed);
            }
        }
        return result;
    }
}

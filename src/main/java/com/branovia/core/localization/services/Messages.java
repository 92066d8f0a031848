package com.branovia.core.localization.services;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server's texts, from the bundle messages.properties. A text with arguments is a
 * MessageFormat pattern ({0}, {1} ...); a text without arguments is returned as written. An
 * unknown key is returned as it is.
 */
public final class Messages {

    private static final Logger logger = LoggerFactory.getLogger(Messages.class);

    private static final String BUNDLE_NAME = "messages";

    private Messages() {
    }

    public static String message(String key, Object... args) {
        String pattern;
        try {
            // Locale.ROOT always gives the base bundle, whatever the JVM's default locale.
            pattern = ResourceBundle.getBundle(BUNDLE_NAME, Locale.ROOT).getString(key);
        } catch (MissingResourceException e) {
            logger.warn("No message for key {}", key);
            return key;
        }
        // Without arguments the text skips MessageFormat, so its quotes and braces stay literal;
        // with arguments an apostrophe must be written "''".
        if (args == null || args.length == 0) {
            return pattern;
        }
        return new MessageFormat(pattern, Locale.ROOT).format(args);
    }
}

/*
 * Digest-based password encoder that answers false for a null stored hash before the parent
 * comparison runs, so a missing password never matches.
 */
package com.branovia.config;

import org.springframework.security.crypto.password.MessageDigestPasswordEncoder;

public class CustomMessageDigestPasswordEncoder extends MessageDigestPasswordEncoder {
    public CustomMessageDigestPasswordEncoder(String algorithm) {
        super(algorithm);
    }

    @Override
    public boolean matches(CharSequence rawPassword, String encodedPassword) {
        return encodedPassword != null && super.matches(rawPassword, encodedPassword);
    }
}

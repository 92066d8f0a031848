package com.branovia.vmanage.server.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Forms of the stored model that may be shown to users.
 */
public final class ModelHelper {

    private static final String PEM_BEGIN = "-----BEGIN ";
    private static final String PEM_DASHES = "-----";

    private ModelHelper() {
    }

    /**
     * What the client shows for a stored SSH key instead of the key: the kind of key named by its
     * PEM header with the SHA-256 fingerprint of the key text, e.g.
     * "RSA PRIVATE KEY SHA256:q3Jb...". The same key always gives the same snapshot. Null for no
     * key.
     */
    public static String getSshKeySnapshot(String rawSshKey) {
        if (rawSshKey == null || rawSshKey.trim().isEmpty()) {
            return null;
        }
        String key = rawSshKey.trim();
        String fingerprint = "SHA256:" + Base64.getEncoder().withoutPadding().encodeToString(sha256(key));
        int begin = key.indexOf(PEM_BEGIN);
        if (begin >= 0) {
            int end = key.indexOf(PEM_DASHES, begin + PEM_BEGIN.length());
            if (end > 0) {
                return key.substring(begin + PEM_BEGIN.length(), end).trim() + " " + fingerprint;
            }
        }
        return fingerprint;
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

package com.branovia.core.configurations.services;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Facts about this installation that the first start needs: the initial secret that whoever
 * creates the first user must know, when the installation has one.
 * <p>
 * The secret is the content of the file named by branovia.initial-secret-file (unset: no secret,
 * the first user is created without one). The setup page labels its field with
 * branovia.initial-secret-description, or by default with the file's name.
 */
@Service
public class BranoviaSystemMetadataService {

    private static final Logger log = LoggerFactory.getLogger(BranoviaSystemMetadataService.class);

    @Value("${branovia.initial-secret-file:}")
    private String initialSecretFile;

    @Value("${branovia.initial-secret-description:}")
    private String initialSecretDescription;

    /**
     * The initial secret, or null when the installation has none.
     */
    public String getInitialSystemSecret() {
        Path file = getInitialSecretPath();
        if (file == null) {
            return null;
        }
        try {
            // Surrounding whitespace, such as a trailing newline, is trimmed. A file holding only
            // whitespace counts as no secret.
            String secret = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim();
            return secret.isEmpty() ? null : secret;
        } catch (IOException e) {
            // An unreadable file is logged and treated as if there were no secret.
            log.warn("Cannot read the initial secret file {}: {}", file, e.getMessage());
            return null;
        }
    }

    /**
     * Where the initial secret is found, to label the setup page's field; null when there is no
     * initial secret.
     */
    public String getInitialSecretSourceDescription() {
        // Without a secret there is no label, so an empty or unreadable file shows no field.
        if (getInitialSystemSecret() == null) {
            return null;
        }
        if (StringUtils.hasText(initialSecretDescription)) {
            return initialSecretDescription;
        }
        // The path is non-null here because the secret was just read from it.
        return "Initial secret (the content of " + getInitialSecretPath().toAbsolutePath() + ")";
    }

    private Path getInitialSecretPath() {
        if (!StringUtils.hasText(initialSecretFile)) {
            return null;
        }
        Path file = Paths.get(initialSecretFile.trim());
        // A file that is missing or not readable counts as unset. A value that is not a valid path
        // makes Paths.get throw InvalidPathException.
        return Files.isReadable(file) ? file : null;
    }
}

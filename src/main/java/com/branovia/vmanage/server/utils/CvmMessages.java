package com.branovia.vmanage.server.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The texts the servers grid shows for a server (status, power state, machine type, agent
 * suffixes ...), read from CvmMessages.properties beside this class. The grid's server objects
 * carry them, since the client has no bundle for them.
 */
public final class CvmMessages {

    private static final String RESOURCE = "CvmMessages.properties";

    private static final Properties PROPERTIES = load();

    private CvmMessages() {
    }

    /**
     * A copy of the texts by key.
     */
    public static Properties getProperties() {
        Properties copy = new Properties();
        copy.putAll(PROPERTIES);
        return copy;
    }

    private static Properties load() {
        Properties properties = new Properties();
        try (InputStream in = CvmMessages.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException(RESOURCE + " is missing beside " + CvmMessages.class.getName());
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties;
    }
}

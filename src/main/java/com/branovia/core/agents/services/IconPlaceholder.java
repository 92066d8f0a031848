/*
 * Builds one blank transparent PNG when the class loads and hands out copies of it.
 */
package com.branovia.core.agents.services;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/**
 * The icon shown where there is no art: a blank (transparent) PNG.
 */
final class IconPlaceholder {

    private static final int SIZE = 20;

    private static final byte[] PNG = blankPng();

    private IconPlaceholder() {
    }

    static byte[] get() {
        // Returns a clone, so a caller that changes the bytes cannot alter the shared array.
        return PNG.clone();
    }

    private static byte[] blankPng() {
        // A new ARGB image starts all-zero, so every one of its 20×20 pixels is fully transparent.
        BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

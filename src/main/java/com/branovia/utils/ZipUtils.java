package com.branovia.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.springframework.stereotype.Component;

/**
 * Unpacks zip archives.
 */
@Component
public class ZipUtils {

    /**
     * Extracts the entries of the archive into the folder, keeping their paths.
     *
     * @param entryFilter which entries (by name) to extract; null for all
     * @throws IOException when the archive cannot be read or an entry cannot be written
     */
    public void unzip(File zipFile, File targetDir, Predicate<String> entryFilter) throws IOException {
        // Absolute and normalized, so the startsWith check below compares paths of the same form.
        Path target = targetDir.toPath().toAbsolutePath().normalize();
        try (InputStream in = Files.newInputStream(zipFile.toPath()); ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entryFilter != null && !entryFilter.test(entry.getName())) {
                    continue;
                }
                Path path = target.resolve(entry.getName()).normalize();
                // A name such as "../x" resolves outside the folder; stop instead of writing
                // there.
                if (!path.startsWith(target)) {
                    throw new IOException("Entry is outside of the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(path);
                } else {
                    // An archive need not list parent folders before their files, so they are made
                    // here.
                    Files.createDirectories(path.getParent());
                    // Reads only up to the end of the current entry; an existing file is
                    // overwritten.
                    Files.copy(zip, path, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}

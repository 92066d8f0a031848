package com.branovia.vmanage.server.service;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

/**
 * Checks file names and paths that come from requests before they are used.
 */
@Service
public class FileNamePatternService {

    /**
     * A plain file name: letters, digits, '.', '_', '-', ' ', '(' and ')', not starting with a dot.
     */
    private static final Pattern FILE_NAME = Pattern.compile("[\\w()\\- ][\\w.()\\- ]*");

    /**
     * The file of the given name directly inside the folder. The name must be a plain file name
     * (no separators, no "..").
     *
     * @throws IllegalArgumentException for a missing or rejected name
     */
    public File getValidFileName(File folder, String fileName) throws IllegalArgumentException {
        // The pattern has no '/' or '\' and refuses a leading dot, so "..", ".hidden" and "a/b"
        // are refused before any File is made.
        if (fileName == null || !FILE_NAME.matcher(fileName).matches()) {
            throw new IllegalArgumentException("Invalid file name: " + fileName);
        }
        File file = new File(folder, fileName);
        try {
            // This is a second check, on the resolved paths. The file's canonical parent must
            // equal the folder's canonical form, or the name is refused.
            if (!folder.getCanonicalFile().equals(file.getCanonicalFile().getParentFile())) {
                throw new IllegalArgumentException("Invalid file name: " + fileName);
            }
        } catch (IOException e) {
            // A path that cannot be resolved is refused like a bad name, with the cause kept.
            throw new IllegalArgumentException("Invalid file name: " + fileName, e);
        }
        return file;
    }

    /**
     * Checks a path on an endpoint that a user asked to retrieve: it must not be empty, hold control
     * characters or go up with a ".." part.
     *
     * @throws IllegalArgumentException for a rejected path
     */
    public void validateFileName(String path) throws IllegalArgumentException {
        if (path == null || path.trim().isEmpty()) {
            throw new IllegalArgumentException("Empty file path");
        }
        for (char c : path.toCharArray()) {
            if (Character.isISOControl(c)) {
                throw new IllegalArgumentException("Invalid file path: " + path);
            }
        }
        // The path is split on both '/' and '\'. A ".." part with spaces around it is also
        // refused, but "a..b" passes.
        for (String part : path.split("[/\\\\]")) {
            if ("..".equals(part.trim())) {
                throw new IllegalArgumentException("Invalid file path: " + path);
            }
        }
    }
}

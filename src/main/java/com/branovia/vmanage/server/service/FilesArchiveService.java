package com.branovia.vmanage.server.service;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Packs files into a zip archive in the temp folder, from where the client downloads it by name.
 */
@Service
public class FilesArchiveService {

    private static final Logger log = LoggerFactory.getLogger(FilesArchiveService.class);

    private static final String DEFAULT_NAME = "archive";

    @Autowired
    private TempFileCreatorService tempFileCreatorService;

    /**
     * Writes the files into a new zip archive named "{name}-{yyyy-MM-dd-HH-mm-ss}.zip" in the temp
     * folder and then deletes the temporary files. Missing files and folders are skipped.
     *
     * @param files         the files to pack
     * @param keepPaths     true to keep each file's full path inside the archive; false to store the
     *                      files under their names (a repeated name gets a number)
     * @param filesToDelete temporary files to delete once the archive is written; may be null
     * @param name          the start of the archive name; "archive" for null
     * @return the archive
     */
    public File archiveFiles(List<File> files, boolean keepPaths, List<File> filesToDelete, String name)
            throws IOException {
        String prefix = name == null || name.trim().isEmpty() ? DEFAULT_NAME : name.trim();
        String timestamp = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date());
        // createTempFile puts random characters between the prefix and ".zip", so two archives
        // made in the same second get different names. The prefix is always longer than its
        // three-character minimum.
        File archive = File.createTempFile(prefix + "-" + timestamp + "-", ".zip",
                tempFileCreatorService.getTempFolderPath());
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            Set<String> entryNames = new HashSet<String>();
            if (files != null) {
                for (File file : files) {
                    // Null entries, folders and missing files are skipped and only logged at debug
                    // level.
                    if (file == null || !file.isFile()) {
                        log.debug("Not archived, not a file: {}", file);
                        continue;
                    }
                    zip.putNextEntry(new ZipEntry(entryName(file, keepPaths, entryNames)));
                    Files.copy(file.toPath(), zip);
                    zip.closeEntry();
                }
            }
        } catch (IOException | RuntimeException e) {
            // A failed write removes the partial archive before the error goes on.
            Files.deleteIfExists(archive.toPath());
            throw e;
        } finally {
            // The temporary files are deleted whether or not the archive was written.
            deleteFiles(filesToDelete);
        }
        return archive;
    }

    private String entryName(File file, boolean keepPaths, Set<String> entryNames) {
        // Entry names use '/' and carry no drive or leading slash, e.g. "C:\data\a.txt" becomes
        // "data/a.txt" and "/var/log/x" becomes "var/log/x".
        String entryName = keepPaths
                ? file.getAbsolutePath().replace('\\', '/').replaceFirst("^[A-Za-z]:", "").replaceFirst("^/+", "")
                : file.getName();
        String unique = entryName;
        // A repeated name gets a number before its extension: "a.txt", then "a-1.txt", "a-2.txt".
        // A name with no dot, or only a leading one, gets it at the end: "README-1", ".bashrc-1".
        for (int i = 1; !entryNames.add(unique); i++) {
            int dot = entryName.lastIndexOf('.');
            unique = dot > 0 ? entryName.substring(0, dot) + "-" + i + entryName.substring(dot) : entryName + "-" + i;
        }
        return unique;
    }

    private void deleteFiles(List<File> filesToDelete) {
        if (filesToDelete == null) {
            return;
        }
        for (File file : filesToDelete) {
            if (file != null && file.exists() && !file.delete()) {
                log.warn("Could not delete the temporary file {}", file);
                // A file that cannot be deleted now is tried again when the JVM exits.
                file.deleteOnExit();
            }
        }
    }
}

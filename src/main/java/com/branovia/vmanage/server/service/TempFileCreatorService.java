package com.branovia.vmanage.server.service;

import java.io.File;
import java.io.IOException;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * The server's folder for temporary files that are handed to the client for download, such as the
 * log package; files in it are served by name through the file download controller.
 */
@Service
public class TempFileCreatorService {

    /**
     * When the property is not set, this is "branovia" under java.io.tmpdir.
     */
    @Value("${branovia.temp-folder:${java.io.tmpdir}/branovia}")
    private String tempFolder;

    /**
     * The temp folder, created when missing.
     */
    public File getTempFolderPath() throws IOException {
        File folder = new File(tempFolder);
        // The folder is checked again after mkdirs fails, so one created meanwhile by another
        // caller counts as success.
        if (!folder.isDirectory() && !folder.mkdirs() && !folder.isDirectory()) {
            throw new IOException("Cannot create the temp folder " + folder.getAbsolutePath());
        }
        return folder;
    }
}

package com.branovia.model;

import com.branovia.vlink.VlinkProtocol.VlinkFsEntry;

import java.io.File;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What is known of the files of an agent on a server: the last files list the agent sent, when it
 * came, and where each fetched file was stored, by its path.
 */
public class FilesInfo {

    /**
     * Volatile so readers see the latest list without locking. reset writes list and date
     * separately, so a reader may briefly see the new list with the old date.
     */
    private volatile VlinkFsEntry filesList;

    private volatile Date refreshDate;

    /**
     * Concurrent map: a null path or file throws NullPointerException, in lookups as well as puts.
     */
    private final Map<String, File> downloadedFiles = new ConcurrentHashMap<>();

    public VlinkFsEntry getFilesList() {
        return filesList;
    }

    public Date getRefreshDate() {
        return refreshDate;
    }

    /**
     * Replaces the files list with a newly received one.
     */
    public void reset(VlinkFsEntry newFilesList) {
        // Leaves the downloaded files in place.
        this.filesList = newFilesList;
        this.refreshDate = new Date();
    }

    public void storeDownloadedFileLocation(String path, File file) {
        downloadedFiles.put(path, file);
    }

    public boolean hasDownloadedFile(String path) {
        return downloadedFiles.containsKey(path);
    }

    public File getDownloadedFile(String path) {
        return downloadedFiles.get(path);
    }
}

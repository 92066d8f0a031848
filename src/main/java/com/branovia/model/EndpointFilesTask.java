package com.branovia.model;

import java.io.File;

/**
 * A request to fetch files from a server, handed to the execution server; it comes back with the
 * fetched file, or marked as failed.
 */
public class EndpointFilesTask {

    /**
     * Final but not checked for null; getAction reads the action from it on every call.
     */
    private final FileTaskKeys.BaseKey key;

    private boolean recursiveDownload;

    /**
     * Volatile so a result set by the thread that receives it is seen by the thread that waits for
     * it. The file and the failure flag are written separately, not as one step.
     */
    private volatile File fileGotFromVlink;

    private volatile boolean failedToGetFile;

    public EndpointFilesTask(FileTaskKeys.BaseKey key) {
        this.key = key;
    }

    public FileTaskKeys.BaseKey getKey() {
        return key;
    }

    public EndpointFilesTaskAction getAction() {
        return key.getAction();
    }

    public boolean isRecursiveDownload() {
        return recursiveDownload;
    }

    public void setRecursiveDownload(boolean recursiveDownload) {
        this.recursiveDownload = recursiveDownload;
    }

    public File getFileGotFromVlink() {
        return fileGotFromVlink;
    }

    public void setFileGotFromVlink(File fileGotFromVlink) {
        this.fileGotFromVlink = fileGotFromVlink;
    }

    public boolean isFailedToGetFile() {
        return failedToGetFile;
    }

    public void setFailedToGetFile(boolean failedToGetFile) {
        this.failedToGetFile = failedToGetFile;
    }
}

package com.branovia.es;

import com.branovia.model.EndpointFilesTask;

/**
 * What the execution server reports about the files tasks it runs.
 */
public interface FilesTaskProgressCallback {

    /**
     * The task came back: with the file fetched from the machine, or marked as failed.
     */
    void onFileTaskUpdated(EndpointFilesTask endpointFilesTask);
}

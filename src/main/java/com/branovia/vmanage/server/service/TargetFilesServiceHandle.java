package com.branovia.vmanage.server.service;

import com.branovia.core.agents.entities.Agent;
import com.branovia.es.ExecutionServerService;
import com.branovia.model.EndpointServer;
import com.branovia.model.FileTaskKeys;
import com.branovia.model.FilesInfo;
import com.branovia.model.shared.FilesStatus;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the files tasks brought back, by task key: for a files list (of an agent or of the
 * connector on a server) the last list received and the files fetched under it, for a connector
 * data package the package. It is kept in memory; the files stay where the execution server put
 * them.
 */
public class TargetFilesServiceHandle {

    private final ExecutionServerService esService;

    /**
     * A ConcurrentHashMap, so reads and computeIfAbsent need no outer lock.
     */
    private final Map<FileTaskKeys.BaseKey, FilesInfo> results = new ConcurrentHashMap<>();

    TargetFilesServiceHandle(ExecutionServerService esService) {
        this.esService = esService;
    }

    public FilesInfo getOrCreateFilesListResultFor(FileTaskKeys.BaseKey key) {
        // It creates at most one FilesInfo per key and returns that same one until the key is
        // deleted.
        return results.computeIfAbsent(key, k -> new FilesInfo());
    }

    /**
     * What came back for the files list, or null when nothing did.
     */
    public FilesInfo getFilesList(FileTaskKeys.EndpointTaskKey key) {
        return results.get(key);
    }

    /**
     * The file fetched for the path under the key, or null when none was (or it is gone).
     */
    public File getRetrievedFileIfAvailable(FileTaskKeys.BaseKey key, String[] path) {
        FilesInfo filesInfo = results.get(key);
        File file = filesInfo == null ? null : filesInfo.getDownloadedFile(TargetFilesComponent.getPath(path));
        // A file deleted from disk since it was fetched is reported as null.
        return file != null && file.exists() ? file : null;
    }

    /**
     * LOADING while the execution server fetches the list, LOADED once a list came back, NONE when
     * what came back held no readable list; null when the list was never fetched.
     */
    public FilesStatus getFilesListTaskStatus(EndpointServer endpointServer, Agent agent) {
        FileTaskKeys.EndpointTaskKey key = TargetFilesComponent.toTaskKey(endpointServer, agent);
        // A running task wins over a stored result, so a new fetch shows LOADING even while an
        // earlier list is held.
        if (esService.isFilesTaskRunning(key)) {
            return FilesStatus.LOADING;
        }
        FilesInfo filesInfo = results.get(key);
        if (filesInfo == null) {
            return null;
        }
        // An entry with no list (NONE) differs from no entry at all (null).
        return filesInfo.getFilesList() != null ? FilesStatus.LOADED : FilesStatus.NONE;
    }

    /**
     * Forgets what came back for the key.
     */
    public void deleteFilesList(FileTaskKeys.BaseKey key) {
        // This drops the list and the record of files fetched under it; the files on disk stay.
        results.remove(key);
    }
}

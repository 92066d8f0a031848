package com.branovia.es;

import com.branovia.model.AgentTaskItem;
import com.branovia.model.EndpointFilesTask;
import com.branovia.model.FileTaskKeys;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * The execution server: it runs the tasks on the managed servers (through their connectors, or over
 * SSH and SMB where there is no connector yet), keeps the machines it is told about and reports the
 * events of their connectors. Results come back through the callbacks
 * ({@link AgentTaskItemProgressCallback}).
 */
public interface ExecutionServerService {

    /**
     * Applies the system settings (consumers, concurrency, constraints, polling, connector paths,
     * discovery content).
     */
    void configure(EsConfig config);

    /**
     * The events that happened since the previous call; null when there is nothing to report.
     */
    StatusData getStatus();

    /**
     * Replaces the credentials the execution server uses to reach the machine.
     */
    void setCredentialsOnMachine(EsMachine machine);

    /**
     * Forgets the machine of the endpoint server.
     */
    void removeEndpointServer(Long endpointServerId);

    /**
     * Runs the (detached) item on its machine; progress and result come back through
     * {@link AgentTaskItemProgressCallback#onAgentTaskItemUpdated}.
     */
    void execute(AgentTaskItem agentTaskItem);

    /**
     * Fetches from its machine what the files task names (a files list, a file or folder, the
     * connector data package); the task comes back through
     * {@link FilesTaskProgressCallback#onFileTaskUpdated}.
     */
    void execute(EndpointFilesTask endpointFilesTask);

    /**
     * Whether a files task with this key was handed over and has not come back yet.
     */
    boolean isFilesTaskRunning(FileTaskKeys.BaseKey key);

    /**
     * The execution server's files for a log package: index 0 holds the files to archive, index 1
     * the temporary files to delete once they are archived.
     *
     * @param includeHeapdump whether a heap dump of this process is added
     * @param manifestStream  the application's manifest, added to the package
     * @param serverHostUrl   the URL this server is reached at, or null
     */
    List<File>[] getFilesToArchive(boolean includeHeapdump, InputStream manifestStream, String serverHostUrl)
            throws IOException;
}

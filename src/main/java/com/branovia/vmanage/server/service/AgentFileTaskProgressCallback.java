/*
 * Receives progress updates for endpoint file tasks and sends each retrieved file to a handler
 * chosen by the runtime type of the task's key. A failed file-content or connector-data fetch only
 * publishes a GET_FILE_FAILURE refresh event. Otherwise, when a file is present, the key type
 * decides what the file becomes: a parsed directory listing, a recorded download location, agent
 * package or config data, automation script output, or merged endpoint data. The listing and
 * download handlers end by publishing a refresh event. The listing and script-output handlers
 * delete the retrieved file after use, while the others pass it on without deleting it.
 */
package com.branovia.vmanage.server.service;

import com.branovia.automation.tasks.services.AutomationTaskActivityService;
import com.branovia.automation.tasks.services.AutomationTaskCallbackService;
import com.branovia.core.agentpackages.services.AgentPackageRecoveryService;
import com.branovia.es.FilesTaskProgressCallback;
import com.branovia.event.AsyncContext;
import com.branovia.management.ep_data_collection.services.EndpointDataCollectionService;
import com.branovia.model.EndpointFilesTask;
import com.branovia.model.EndpointFilesTaskAction;
import com.branovia.model.FileTaskKeys;
import com.branovia.model.FilesInfo;
import com.branovia.model.shared.RefreshEventType;
import com.branovia.service.ModelChangeInformer;
import com.branovia.utils.ZipUtils;
import com.branovia.vlink.VlinkProtocol;
import com.branovia.vmanage.server.shared.CFileDownloadUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AgentFileTaskProgressCallback
    implements FilesTaskProgressCallback
{
    private final Logger logger = LoggerFactory.getLogger(getClass());
    @Autowired
    private ModelChangeInformer modelChangeInformer;
    @Autowired
    private TargetFilesComponent targetFilesComponent;
    @Autowired
    private AgentPackageRecoveryService agentPackageRecoveryService;
    @Autowired
    private AutomationTaskActivityService automationTaskActivityService;
    @Autowired
    private AsyncContext asyncContext;
    @Autowired
    private ZipUtils zipUtils;
    @Autowired
    private AutomationTaskCallbackService automationTaskCallbackService;
    @Autowired
    private EndpointDataCollectionService endpointDataCollectionService;

    @Override
    public void onFileTaskUpdated(EndpointFilesTask endpointFilesTask)
    {
        // This may be null when nothing was retrieved, and then nothing happens unless the task
        // counts as failed.
        File resultFile = endpointFilesTask.getFileGotFromVlink();

        // The failure check comes first, so a relevant failed task is never processed, even if a
        // file object is attached.
        if (isFailedToGetFile(endpointFilesTask))
        {

            modelChangeInformer.modelChanged(RefreshEventType.GET_FILE_FAILURE);

        }
        else if (resultFile != null)
        {
            // The key is matched with instanceof checks; a key of any other type is ignored
            // without logging or any event.
            FileTaskKeys.BaseKey taskKey = endpointFilesTask.getKey();
            if (taskKey instanceof FileTaskKeys.EndpointTaskKey)
            {
                // The listing handler takes the key uncast as a BaseKey, because it only uses the
                // key to look up the matching FilesInfo.
                updateFileList(resultFile, targetFilesComponent.getServiceHandle(), taskKey);
            }
            else if (taskKey instanceof FileTaskKeys.FileTaskKey)
            {
                downloadAgentFile(resultFile, targetFilesComponent.getServiceHandle(),
                                  (FileTaskKeys.FileTaskKey) taskKey);
            }
            else if (taskKey instanceof FileTaskKeys.ConnectorDataKey)
            {
                downloadConnectorData(resultFile, targetFilesComponent.getServiceHandle(),
                                      (FileTaskKeys.ConnectorDataKey) taskKey);
            }
            else if (taskKey instanceof FileTaskKeys.VAgentConfigKey)
            {
                storeVAgentConfig(resultFile,
                                  (FileTaskKeys.VAgentConfigKey) taskKey);
            }
            else if (taskKey instanceof FileTaskKeys.VAgentPackageKey)
            {
                storeVAgentPackage(resultFile,
                                   (FileTaskKeys.VAgentPackageKey) taskKey);
            }
            else if (taskKey instanceof FileTaskKeys.FetchScriptOutputKey)
            {
                updateScriptOutput(resultFile,
                                   (FileTaskKeys.FetchScriptOutputKey) taskKey);
            }
            else if (taskKey instanceof FileTaskKeys.EndpointDataKey)
            {
                processEndpointData(resultFile,
                                   (FileTaskKeys.EndpointDataKey) taskKey);
            }
        }
    }

    private void processEndpointData(final File resultFile,
                                     final FileTaskKeys.EndpointDataKey taskKey)
    {
        // The merge runs inside AsyncContext's system-user context and is keyed by the endpoint
        // server id. The file is not deleted here.
        asyncContext.runAsSystemUser(() -> endpointDataCollectionService.mergeFileForEndpoint(resultFile,
                                                                                              taskKey.getEndpointServerId()));
    }

    private void updateScriptOutput(File resultFile,
                                    FileTaskKeys.FetchScriptOutputKey taskKey)
    {
        try
        {
            // Any IOException from unzipping or reading skips both the output update and the
            // callback.
            String output = extractScriptOutput(resultFile);
            automationTaskActivityService.updateOutput(output, taskKey.getAgentTaskItemId());
            triggerAutomationTaskCallbackIfPresent(output, taskKey.getAgentTaskItemId());
        }
        catch (IOException e)
        {
            // On failure the activity is updated with null output and the exception message. The
            // delete below runs after both the success path and this path.
            automationTaskActivityService.findByAgentTaskItemAndUpdate(taskKey.getAgentTaskItemId(), null,
                                                                       e.getMessage());
        }
        //noinspection ResultOfMethodCallIgnored
        resultFile.delete();
    }

    /**
     * This forwards the same text that was just stored, so callback listeners see exactly what was
     * persisted.
     */
    private void triggerAutomationTaskCallbackIfPresent(String output, Long agentTaskItemId)
    {
        automationTaskCallbackService.onFileOutput(agentTaskItemId, output);
    }

    private void storeVAgentPackage(File resultFile,
                                    FileTaskKeys.VAgentPackageKey taskKey)
    {
        agentPackageRecoveryService.storeVaiFile(resultFile, taskKey);
    }

    private void storeVAgentConfig(File resultFile,
                                   FileTaskKeys.VAgentConfigKey taskKey)
    {
        agentPackageRecoveryService.storeConfig(resultFile, taskKey);
    }

    private void downloadConnectorData(File resultFile, TargetFilesServiceHandle targetFiles,
                                       FileTaskKeys.ConnectorDataKey taskKey)
    {
        // A connector-data key is itself the listing key. The file is recorded under a name built
        // from the endpoint server id, and it is kept on disk.
        FilesInfo filesInfo = targetFiles.getOrCreateFilesListResultFor(taskKey);
        filesInfo.storeDownloadedFileLocation(generateFilename(taskKey), resultFile);
        modelChangeInformer.modelChanged(RefreshEventType.CONNECTOR_DATA_PACKAGE);
    }

    private void downloadAgentFile(File resultFile, TargetFilesServiceHandle targetFiles,
                                   FileTaskKeys.FileTaskKey taskKey)
    {
        // A downloaded file is recorded in the listing of its parent endpoint task, under its
        // remote path, so the listing can point at the local copy. The file is kept on disk.
        FilesInfo filesInfo = targetFiles.getOrCreateFilesListResultFor(
            taskKey.getEndpointTaskKey());
        filesInfo.storeDownloadedFileLocation(taskKey.getPath(), resultFile);
        modelChangeInformer.modelChanged(RefreshEventType.AGENT_FILES);
    }

    private void updateFileList(File resultFile, TargetFilesServiceHandle targetFiles,
                                FileTaskKeys.BaseKey taskKey)
    {
        FilesInfo filesInfo = targetFiles.getOrCreateFilesListResultFor(taskKey);
        // If parsing fails this is null, and the null is passed to reset as is.
        VlinkProtocol.VlinkFsEntry filesList = parseFilesList(resultFile);
        filesInfo.reset(filesList);
        //noinspection ResultOfMethodCallIgnored
        resultFile.delete();
        modelChangeInformer.modelChanged(RefreshEventType.AGENT_FILES);
    }

    private String generateFilename(FileTaskKeys.ConnectorDataKey key)
    {
        return CFileDownloadUtils.connectorDataFileName(key.getEndpointServerId());
    }

    private boolean isFailedToGetFile(
        EndpointFilesTask endpointFilesTask)
    {
        // Only these two actions count as failures. For example, a listing task flagged as failed
        // skips this branch and is handled like any other task when it has a file.
        boolean isRelevantTask = EndpointFilesTaskAction.GET_FILE_CONTENT
            .equals(endpointFilesTask.getAction())
            || EndpointFilesTaskAction.CONNECTOR_DATA_FILE
            .equals(endpointFilesTask.getAction());
        return isRelevantTask && endpointFilesTask.isFailedToGetFile();
    }

    private VlinkProtocol.VlinkFsEntry parseFilesList(File file)
    {
        try
        {
            // Try-with-resources closes the stream before the parsed entry is returned. The outer
            // catch handles any Exception, including a missing or unreadable file, by logging it
            // and returning null.
            try (InputStream inputStream = new FileInputStream(file))
            {
                return VlinkProtocol.VlinkFsEntry
                    .parseFrom(inputStream);
            }
        }
        catch (Exception e)
        {
            logger.error("An error occurred while processing retrieved file", e);
            return null;
        }
    }

    private String extractScriptOutput(File scriptOutputZip)
        throws IOException
    {
        // A new temp directory is created for each call. The archive must contain an entry named
        // script.out at its root.
        File extractedToDir = Files.createTempDirectory("script_out_zip_extracted_").toFile();
        zipUtils.unzip(scriptOutputZip, extractedToDir, null);
        File outputFile = new File(extractedToDir, "script.out");
        try (FileReader reader = new FileReader(outputFile))
        {
            return IOUtils.toString(reader);
        }
        catch (IOException e)
        {
            logger.error("Cannot read script output file", e);
            // The original cause is logged here and replaced by an IOException that carries only
            // this message, which the caller records on the activity.
            throw new IOException("Cannot read script output file");
        }
        finally
        {
            try
            {
                // The parent of outputFile is the extracted directory, so the whole extraction is
                // removed. If deletion fails, only a warning is logged, so cleanup never hides the
                // result or the read error.
                FileUtils.deleteDirectory(outputFile.getParentFile());
            }
            catch (IOException e)
            {
                logger.warn("Failed to remove temporary directory", e);
            }
        }
    }
}

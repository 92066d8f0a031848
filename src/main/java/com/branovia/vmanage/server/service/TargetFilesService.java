/*
 * Queues file-listing, single-file and connector-data tasks on the execution server, and reads
 * back what those tasks produced through the component's service handle. A query such as
 * queryFiles, queryFile or requestConnectorDataPackage has to run before the matching
 * "IfAvailable" read can find anything. A retrieved listing becomes a CFiles tree by recursive
 * conversion, and each entry is marked LOADED when its path already has downloaded contents.
 * Listing queries, connector-data requests and successful connector-data retrievals are written to
 * the audit log together with the logged-in user.
 */
package com.branovia.vmanage.server.service;

import com.google.common.base.Objects;
import com.google.common.collect.ObjectArrays;
import com.branovia.core.agents.entities.Agent;
import com.branovia.core.agents.services.ToolVersionService;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.core.localization.services.Messages;
import com.branovia.es.ExecutionServerService;
import com.branovia.model.EndpointFilesTask;
import com.branovia.model.EndpointServer;
import com.branovia.model.FileTaskKeys;
import com.branovia.model.FileTaskKeys.BaseKey;
import com.branovia.model.FileTaskKeys.EndpointTaskKey;
import com.branovia.model.FileTaskKeys.FileTaskKey;
import com.branovia.model.FilesInfo;
import com.branovia.model.shared.AgentTaskAction;
import com.branovia.model.shared.FilesStatus;
import com.branovia.model.shared.LogLevel;
import com.branovia.vlink.VlinkProtocol.VlinkFsEntry;
import com.branovia.vlink.VlinkProtocol.VlinkFsEntry.EntryType;
import com.branovia.vmanage.server.client.model.CFile;
import com.branovia.vmanage.server.client.model.CFiles;
import com.branovia.vmanage.server.shared.CFileDownloadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;

@Service
public class TargetFilesService {

	@Autowired
	private TargetFilesComponent targetFilesComponent;
	
	@Autowired
	private LogService logService;
	
	@Autowired
	private ExecutionServerService esService;
	
	@Autowired
	private FileNamePatternService fileNameService;

	@Autowired
	private ToolVersionService toolVersionService;

	@Autowired
	private AuthorizationService authorizationService;

	@Autowired
	private EndpointServerService endpointServerService;

	public File getRetrievedAgentFileIfAvailable(EndpointServer endpointServer, Agent agent, String[] path) {
		// Agent files are looked up under the endpoint/agent key alone, with the path passed
		// separately. isFileTaskRunning is different: it folds the joined path into the key
		// itself.
		return getRetrievedFileIfAvailable(TargetFilesComponent.toTaskKey(endpointServer, agent), path);
	}

	/**
	 * Whether the task fetching the file is still with the execution server.
	 */
	public boolean isFileTaskRunning(EndpointServer endpointServer, Agent agent, String[] path) {
		return esService.isFilesTaskRunning(TargetFilesComponent.toTaskKey(endpointServer, agent, TargetFilesComponent.getPath(path)));
	}

	public File getRetrievedConnectorDataPackageIfAvailable(long endpointServerId) {
                // The connector package is addressed by one file name derived from the server id,
                // under a key built only from that id.
                String[] path = new String[] { CFileDownloadUtils.connectorDataFileName(endpointServerId) };
		File result = getRetrievedFileIfAvailable(TargetFilesComponent.toConnectorDataKey(endpointServerId), path);
                // The audit entry is written only when a package was found, so calls that find
                // nothing leave no log entry.
                if(result != null) {
                    auditConnectorDataAction(endpointServerId, "connector.logs.retrieve.description");
                }
                return result;
	}

	@PreAuthorize("hasAuthority('ACCESS_LOGS')")
	public CFiles getFilesListIfAvailable(EndpointServer endpointServer, Agent agent) {
		FileTaskKeys.EndpointTaskKey endpointTaskKey = TargetFilesComponent.toTaskKey(endpointServer, agent);
		FilesInfo files = targetFilesComponent.getServiceHandle().getFilesList(endpointTaskKey);
		// A listing whose file list is missing is treated the same as no listing at all: the
		// caller gets null.
		if(files != null && files.getFilesList() != null) {
			return convert(files, endpointTaskKey);
		}
		return null;	
	}
	
	private File getRetrievedFileIfAvailable(BaseKey key, String[] path) {
		return targetFilesComponent.getServiceHandle().getRetrievedFileIfAvailable(key, path);
	}
	


	/**
	 * Top-level entries start with an empty path, so each one's path is just its own name. Unlike
	 * children inside folders, the top-level list is not sorted.
	 */
	private CFiles convert(FilesInfo files, EndpointTaskKey endpointTaskKey) {
		List<CFile> list = new ArrayList<CFile>();
		if(files.getFilesList().hasHasChildren()) {
			for(VlinkFsEntry child: files.getFilesList().getChildEntryList()) {
				list.add(convertFile(child, new String[]{}, files, endpointTaskKey));
			}
		}
		CFiles cFiles = new CFiles();
		cFiles.setFiles(list);
		cFiles.setRefreshDate(files.getRefreshDate());
		return cFiles;		
	}
	
	private CFile convertFile(VlinkFsEntry fsEntry, String[] path, FilesInfo files, EndpointTaskKey endpointTaskKey) {
		CFile file = new CFile();
		file.setName(fsEntry.getName());
		if(fsEntry.hasCreated())
			file.setCreated(new Date(fsEntry.getCreated()));
		if(fsEntry.hasModified())
			file.setLastModified(new Date(fsEntry.getModified()));
		if(fsEntry.hasSize()) {
			file.setSize(fsEntry.getSize());
			file.setStringSize(FileUtils.byteCountToDisplaySize(fsEntry.getSize()));
		}
		// newPath is the entry's full path from the root; for example, entry "app.log" under path
		// {"logs"} gives {"logs","app.log"}. It is used both for recursing into children and for
		// building the status key.
		String[] newPath = ObjectArrays.concat(path, file.getName());
		// Folders also fall through to the status lookup below, computed the same way as for
		// files.
		if(EntryType.FOLDER.equals(fsEntry.getType())) {
			file.setFolder(true);
			convertDirectoryChildern(fsEntry, files, endpointTaskKey, file, newPath);
		}
		String filePath = TargetFilesComponent.getPath(newPath);
		FileTaskKey fileTaskKey = new FileTaskKey(endpointTaskKey, filePath);
		FilesStatus status = determineFileContentsTaskStatus(files, fileTaskKey);
		file.setStatus(status);
		return file;
	}

	private FilesStatus determineFileContentsTaskStatus(FilesInfo files, FileTaskKey fileTaskKey) {
		// Only already-downloaded contents count; a download still in progress is reported as NONE
		// here.
		return files.hasDownloadedFile(fileTaskKey.getPath()) ? FilesStatus.LOADED: FilesStatus.NONE;
	}

	private void convertDirectoryChildern(VlinkFsEntry fsEntry, FilesInfo files, EndpointTaskKey endpointTaskKey,	CFile file, String[] newPath) {
		if(fsEntry.hasHasChildren()) {
			List<CFile> children = new ArrayList<CFile>();
			for(VlinkFsEntry child: fsEntry.getChildEntryList()) {
				children.add(convertFile(child, newPath, files, endpointTaskKey));
			}
			// Children are ordered folders first, then by String.compareTo on names, which is
			// case-sensitive, so "Zeta" sorts before "alpha".
			Collections.sort(children, new DirectoriesFirstCfileComparator());
			file.setChildren(children);
		}
	}
	
	private final class DirectoriesFirstCfileComparator implements Comparator<CFile> {
		@Override
		public int compare(CFile file1, CFile file2) {
			// Entries of different kinds are decided by kind alone, and names are compared only
			// between two folders or two files.
			if(!Objects.equal(file1.isFolder(), file2.isFolder()) ) {
				return file1.isFolder() ? -1:1;
			}
			else {
				return file1.getName().compareTo(file2.getName());
			}
		}
	}

	/**
	 * Unlike getFilesListIfAvailable, this method carries no ACCESS_LOGS check of its own.
	 */
	public FilesStatus getFilesListTaskStatus(EndpointServer endpointServer, Agent agent) {
		return targetFilesComponent.getServiceHandle().getFilesListTaskStatus(endpointServer, agent);
	}
	
	@PreAuthorize("hasAuthority('ACCESS_LOGS')")
	public void queryFiles(EndpointServer endpointServer, Agent agent) {
		// The audit entry is written before the task is queued, so it is recorded even if queuing
		// fails.
		logQueryFilesEvent(endpointServer, agent);
		EndpointTaskKey taskKey = TargetFilesComponent.toTaskKey(endpointServer, agent);
		addGetFilesListTask(taskKey);
		
	}
	
	private void addGetFilesListTask(EndpointTaskKey taskKey) {
		EndpointFilesTask endpointFilesTask = new EndpointFilesTask(taskKey);
		esService.execute(endpointFilesTask);
	}
	

	private void logQueryFilesEvent(EndpointServer endpointServer, Agent agent) {
		String message;
		if (agent != null) {
			// A null agent means the request is for the endpoint's connector logs. Otherwise the
			// agent is described through its tool-version record, looked up by name and version.
			message = "User viewed vAgent files for " + toolVersionService.readByNameAndVersion(agent.getName(), agent.getVersion());
		} else {
			message = "User viewed connector logs";
		}

		logService.log(LogLevel.INFO, message, "", authorizationService.readLoggedInUser(), "", AgentTaskAction.NONE, agent, endpointServer.getObjectDescription(), endpointServer.getMachineId(), null);
	}
		
	public void queryFile(EndpointServer endpointServer, Agent agent, String[] pathParts, boolean recursiveDownload) {
		String path = TargetFilesComponent.getPath(pathParts);
		// The joined path is checked before any task is built or queued.
		fileNameService.validateFileName(path);
		BaseKey taskKey = TargetFilesComponent.toTaskKey(endpointServer, agent, path);
		EndpointFilesTask task = new EndpointFilesTask(taskKey);
		// The recursive-download choice travels with the task to the execution server.
		task.setRecursiveDownload(recursiveDownload);
		esService.execute(task);
	}
	
	public void requestConnectorDataPackage(long endpointServerId) {
                BaseKey taskKey = TargetFilesComponent.toConnectorDataKey(endpointServerId);
		EndpointFilesTask task = new EndpointFilesTask(taskKey);
		// As with queryFiles, the audit entry comes before the task is handed to the execution
		// server.
		auditConnectorDataAction(endpointServerId, "connector.logs.request.description");
		esService.execute(task);
	}

	public void deleteExistingConnectorDataPackage(long endpointServerId) {
                BaseKey taskKey = TargetFilesComponent.toConnectorDataKey(endpointServerId);
		// Deletes whatever is stored under the same connector key that requestConnectorDataPackage
		// and getRetrievedConnectorDataPackageIfAvailable use.
		targetFilesComponent.getServiceHandle().deleteFilesList(taskKey);
	}

	private void auditConnectorDataAction(long endpointServerId, String code) {
		// The endpoint is read without the secured lookup, so auditing works from just the id.
		EndpointServer endpointServer = endpointServerService.readByIdNotSecuredAndVerifyExistence(endpointServerId);
		String endpointDescription = endpointServer.getObjectDescription();
		// The message code is filled with the endpoint description as its single argument.
		String message = Messages.message(code, new String[] { endpointDescription });
		logService.log(LogLevel.INFO, endpointDescription, endpointServer.getMachineId(), message, null, authorizationService.readLoggedInUser());
	}

}

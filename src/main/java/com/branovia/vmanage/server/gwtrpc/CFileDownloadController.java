/*
 * Streams a file already retrieved from an endpoint back to the browser. Request parameters name
 * the endpoint (vm_id), optionally an agent by name and version, the file path, and flags for
 * connector data and zip compression. The handler finds the endpoint directly or through the agent
 * installation, builds a sanitized download name, asks TargetFilesService for the local file, and
 * copies it to the response in 10240-byte chunks. CFILE_DOWNLOAD_NOT_EXISTS is raised when the
 * file is absent and CFILE_DOWNLOAD_COMPLETED after streaming. A missing parameter or endpoint is
 * only logged, and the response stays empty.
 */
package com.branovia.vmanage.server.gwtrpc;

import com.google.common.base.Strings;
import com.branovia.core.agents.entities.Agent;
import com.branovia.model.EndpointServer;
import com.branovia.model.EndpointVagent;
import com.branovia.model.shared.RefreshEventType;
import com.branovia.service.ModelChangeInformer;
import com.branovia.vmanage.server.service.TargetFilesService;
import com.branovia.vmanage.server.service.VmService;
import com.branovia.vmanage.server.shared.CFileDownloadUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.mail.internet.MimeUtility;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/cFileDownload")
public class CFileDownloadController {
    /**
     * Used for the response buffer, both stream buffers and the copy array.
     */
    private static final int DEFAULT_BUFFER_SIZE = 10240;

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private TargetFilesService filesService;

    @Autowired
    private VmService vmService;

    @Autowired
    private ModelChangeInformer modelChangeInformer;

    /**
     * Routes every HTTP method here; doPost later picks the content type from the method.
     */
    @RequestMapping
    public void gwtServiceHandler(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        doPost(request, response);
    }

    private void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        final String VM_ID = request.getParameter("vm_id");
        final String AGENT_NAME = request.getParameter("agent_name");
        final String AGENT_VERSION = request.getParameter("agent_version");
        final String FILE_PATH = request.getParameter("file_path");
        // Boolean.valueOf is true only for "true" in any letter case; an absent parameter gives
        // false.
        final boolean IS_CONNECTOR_DATA = Boolean.valueOf(request.getParameter("connector_data"));
        final boolean IS_FILE_COMPRESSED = Boolean.valueOf(request.getParameter("compressed_file"));


        // Without an endpoint id or path nothing is written; only the error is logged.
        if (Strings.isNullOrEmpty(VM_ID) || Strings.isNullOrEmpty(FILE_PATH)) {
            logger.error("Processed agent package can't be downloaded, package id parameter isn't provided.");
            return;
        }

        EndpointServer vm = null;
        Agent agent = null;

        // Only when both agent name and version are given is the endpoint found through the agent
        // installation, which also supplies the agent for the file lookup; otherwise agent stays
        // null. A non-numeric vm_id makes Long.valueOf throw NumberFormatException.
        if (Strings.isNullOrEmpty(AGENT_NAME) || Strings.isNullOrEmpty(AGENT_VERSION)) {
            vm = vmService.getVm(Long.valueOf(VM_ID));
        } else {
            EndpointVagent installation = getAgentInstallation(Long.valueOf(VM_ID), new Agent(AGENT_NAME, AGENT_VERSION));
            if (installation != null) {
                vm = installation.getEndpointServer();
                agent = installation.getAgent();
            }
        }

        if (vm == null) {
            logger.error("Endpoint wasn't found by id '{}', and file {} cannot be downloaded", VM_ID, FILE_PATH);
            return;
        }

        // "logs/app/agent.log" splits to ["logs", "app", "agent.log"], so filename is "agent.log".
        // The whole array is also passed to the agent-file lookup.
        String[] path = FILE_PATH.split("/");
        String filename = path[path.length - 1];
        // Connector data takes a name derived from the endpoint's name instead of the last path
        // segment.
        if (IS_CONNECTOR_DATA) {
            filename = CFileDownloadUtils.prettifyConnectorDataFileName(vm.getName());
        }
        if (IS_FILE_COMPRESSED) {
            // "agent.log" becomes "agent.log.zip" before sanitizing.
            filename += ".zip";
        }
        filename = CFileDownloadUtils.sanitizeFilename(filename);
        File target;
        if (IS_CONNECTOR_DATA) {
            target = filesService.getRetrievedConnectorDataPackageIfAvailable(vm.getId());
        } else {
            target = filesService.getRetrievedAgentFileIfAvailable(vm, agent, path);
        }

        // A null result from the file service is treated the same as a missing file: the event is
        // raised and no body is written.
        if (!isFileExists(target)) {
            modelChangeInformer.modelChanged(RefreshEventType.CFILE_DOWNLOAD_NOT_EXISTS);
            return;
        }
        // Clears headers and buffered output first; setBufferSize must be called before any
        // content is written.
        response.reset();
        response.setBufferSize(DEFAULT_BUFFER_SIZE);
        // GET gets plain text with no length or Content-Disposition headers; any other method gets
        // an octet-stream attachment with the file's byte length.
        if (request.getMethod().toLowerCase().equals("get")) {
            response.setContentType(MediaType.TEXT_PLAIN_VALUE);
        }
        else {
            response.setContentType(MediaType.APPLICATION_OCTET_STREAM_VALUE);
            response.setHeader(HttpHeaders.CONTENT_LENGTH, String.valueOf(target.length()));
            // MimeUtility writes the name as a UTF-8, Q-encoded MIME word, so non-ASCII characters
            // can go in the header.
            response.addHeader(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + MimeUtility.encodeWord(filename, "utf-8", "Q") + "\"");
        }

        writeFileToResponse(response, target);

        // Reached only if the copy finished without an IOException.
        modelChangeInformer.modelChanged(RefreshEventType.CFILE_DOWNLOAD_COMPLETED);
    }

    private void writeFileToResponse(HttpServletResponse response, File target) throws IOException {
        try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(target), DEFAULT_BUFFER_SIZE);
             BufferedOutputStream output = new BufferedOutputStream(response.getOutputStream(), DEFAULT_BUFFER_SIZE)) {
            byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
            int length;
            // read returns -1 at end of file, which ends the loop; closing the buffered output
            // flushes the last partial buffer.
            while ((length = input.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }
        }
    }

    private boolean isFileExists(File target) {
        return target != null && target.exists();
    }

    /**
     * Gives the endpoint id and agent to VmService in the order that call expects.
     */
    private EndpointVagent getAgentInstallation(Long vmId, Agent agent) {
        return vmService.getAgentInstallation(agent, vmId);
    }
}

/*
 * Writes the discovery file returned by AgentDiscoveryFileService.readMostUpdated as a download.
 * When that call returns null, it sends empty.json containing {} instead.
 */
package com.branovia.vmanage.server.gwtrpc;

import com.branovia.management.agents.discovery.dto.AgentDiscoveryFileDto;
import com.branovia.management.agents.discovery.services.AgentDiscoveryFileService;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Downloads the agent discovery file in use, as a start for a new one; with none stored, the
 * empty file that an upload without a file stores.
 */
@Controller
@RequestMapping("/suggestedDiscoveryFileDownload")
public class SuggestedDiscoveryFileDownloadController {

    private static final String EMPTY_FILE_NAME = "empty.json";
    private static final String EMPTY_FILE_CONTENT = "{}";

    @Autowired
    private AgentDiscoveryFileService agentDiscoveryFileService;

    @RequestMapping
    public void gwtServiceHandler(final HttpServletResponse response) throws IOException {
        // A null result means no discovery file is stored; the two lines below both switch to the
        // empty-file constants in that case.
        AgentDiscoveryFileDto file = agentDiscoveryFileService.readMostUpdated();
        String fileName = file != null ? file.getFileName() : EMPTY_FILE_NAME;
        String content = file != null ? file.getLongTextContent() : EMPTY_FILE_CONTENT;
        // The text is encoded as UTF-8 and written as raw bytes; no charset is set on the
        // response.
        byte[] buffer = content.getBytes(StandardCharsets.UTF_8);
        response.setContentType("application/x-download");
        // The stored file name is put into the header as it is, without quotes.
        response.setHeader("Content-Disposition", "attachment; filename=" + fileName);
        OutputStream out = response.getOutputStream();
        out.write(buffer);
        out.flush();
    }
}

/*
 * Receives a multipart agent package upload in "fileUpload" and hands its stream to
 * ToolService.createOrAdd under the file's base name. The outcome is returned as a localized
 * message in a text/html body with HTTP 200 even on failure, so the client has to read the
 * message, not the status. AGENT is raised only after a successful store, while
 * AGENT_PROPERTY_FILE is raised for every request.
 */
package com.branovia.vmanage.server.gwtrpc;

import com.google.common.base.Strings;
import com.branovia.core.agents.services.ToolService;
import com.branovia.core.localization.services.Messages;
import com.branovia.model.shared.RefreshEventType;
import com.branovia.model.shared.exceptions.VaiUploadNotSupportedException;
import com.branovia.service.ModelChangeInformer;

import java.io.InputStream;

import javax.persistence.EntityExistsException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping("/agentPackageUpload")
public class AgentPackageUploadController {
    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private ModelChangeInformer eventGenerator;

    @Autowired
    private ToolService toolService;

    @RequestMapping
    @ResponseBody
    public ResponseEntity<String> gwtServiceHandler(@RequestParam(value = "fileUpload") MultipartFile file) {
        String responseMessage;

        // try-with-resources closes the upload stream even when createOrAdd throws.
        try (InputStream inputStream = file.getInputStream()) {
            toolService.createOrAdd(pathToName(file.getOriginalFilename()), inputStream);
            // Skipped if createOrAdd throws, so listeners hear of new agents only on success.
            eventGenerator.modelChanged(RefreshEventType.AGENT);
            responseMessage = Messages.message("gwtrpc_ok");
        } catch (EntityExistsException e) {
            responseMessage = Messages.message("gwtrpc_busy_vai_filename");
        } catch (VaiUploadNotSupportedException e) {
            responseMessage = Messages.message("gwtrpc_branovia_vai_filename");
        } catch (Exception e) {
            logger.error("Error while processing uploaded agent package", e);
            responseMessage = e.getMessage();
        }

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.TEXT_HTML);
        // The status is OK in every branch; success and failure differ only in the body text.
        ResponseEntity<String> response = new ResponseEntity<>(responseMessage, headers, HttpStatus.OK);

        // Raised after the response is built, whatever the outcome above.
        eventGenerator.modelChanged(RefreshEventType.AGENT_PROPERTY_FILE);
        return response;
    }

    private String pathToName(String path) {
        // A null original filename becomes "", which gives an empty name.
        String fullPath = Strings.nullToEmpty(path);
        // strip a Windows-style directory prefix
        int lastIndex = fullPath.lastIndexOf('\\');
        // "C:\agents\pkg.vai": the last backslash is at index 9, so substring(10) gives "pkg.vai".
        // A name with no backslash gives -1, and substring(0) keeps the whole string.
        return fullPath.substring(lastIndex + 1);
    }
}

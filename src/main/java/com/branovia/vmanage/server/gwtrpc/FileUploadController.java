/*
 * Takes multipart uploads at /fileUpload for two kinds of text content: SSH keys attached to
 * credentials, and property files attached to agent packages. The upload is read whole into a
 * string, and the "type" parameter chooses the route. Each route needs either a numeric id
 * parameter or a non-empty "uuid"; otherwise nothing is stored. A key upload answers with the
 * stored KeyInfo as JSON. A property file answers with the localized OK text and then raises an
 * AGENT_PROPERTY_FILE refresh. An empty upload gets an empty response.
 */
package com.branovia.vmanage.server.gwtrpc;

import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.branovia.core.localization.services.Messages;
import com.branovia.management.credentials.entities.KeyInfo;
import com.branovia.management.credentials.services.CredentialsService;
import com.branovia.model.shared.RefreshEventType;
import com.branovia.service.ModelChangeInformer;
import com.branovia.vmanage.server.service.AgentPackageService;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping("/fileUpload")
public class FileUploadController {

    /**
     * Used only to record id parameters that are not valid longs.
     */
    private Logger logger = LoggerFactory.getLogger(FileUploadController.class);

    @Autowired
    private AgentPackageService packageService;
    @Autowired
    private CredentialsService credentialsService;
    @Autowired
    private ModelChangeInformer eventGenerator;

    @RequestMapping
    public void gwtServiceHandler(@RequestParam("fileUpload") MultipartFile file
            , final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        String fileContent;
        if (!file.isEmpty()) {
            String fileName = file.getOriginalFilename();
            try (InputStream inputStream = file.getInputStream()) {
                // IOUtils.toString without a charset decodes with the platform default encoding.
                fileContent = IOUtils.toString(inputStream);
            }

            String uuid = request.getParameter("uuid");
            String type = request.getParameter("type");

            // Only the exact value "credentials" selects the key route; any other value, or no
            // type at all, is treated as a package property file.
            if ("credentials".equals(type)) {
                Long credentialsId = getLongParameter(request, "credentialsId");
                handleSshKeyUploading(response, fileContent, uuid, credentialsId);
            } else {
                Long packageId = getLongParameter(request, "packageId");

                // Either a parsed package id or a non-empty uuid is enough. For example, packageId
                // "abc" parses to null, so the file is still stored if a uuid is present.
                if (packageId != null || !Strings.isNullOrEmpty(uuid)) {
                    packageService.addPropertyFile(packageId, uuid, fileName, fileContent);
                    response.getOutputStream().print(Messages.message("gwtrpc_ok"));
                    response.flushBuffer();
                    // Clients are told to refresh only after the OK text has been flushed to the
                    // uploader.
                    eventGenerator.modelChanged(RefreshEventType.AGENT_PROPERTY_FILE);
                }
            }
        }
    }

    /**
     * Stores the key text against the credentials id or the uuid. KeyInfo comes back from
     * credentialsService.addKey and is serialized with Gson as the response body.
     */
    private void handleSshKeyUploading(final HttpServletResponse response, String fileContent, String uuid, Long credentialsId) throws IOException {
        if (credentialsId != null || !Strings.isNullOrEmpty(uuid)) {
            KeyInfo keyInfo = credentialsService.addKey(credentialsId, uuid, fileContent);
            response.setContentType("text/html");
            Gson gson = new Gson();
            response.getOutputStream().print(gson.toJson(keyInfo));
            response.flushBuffer();
        }
    }

    /**
     * Returns null for an absent, empty or non-numeric value: "12" gives 12, "" gives null without
     * logging, and "abc" logs an error and gives null.
     */
    private Long getLongParameter(HttpServletRequest request, String paramName) {
        Long result = null;
        String param = request.getParameter(paramName);
        if (!Strings.isNullOrEmpty(param)) {
            try {
                result = Long.valueOf(param);
            } catch(NumberFormatException e) {
                logger.error(paramName + " parameter must be long", e);
            }
        }
        return result;
    }

}

/*
 * Replaces the agent discovery file with the multipart upload in "fileUpload", decoded as UTF-8,
 * and passes content, original name and byte size to AgentDiscoveryComponent. With no upload it
 * stores "{}" under "empty.json" instead. Success returns 200, and a failure while reading or
 * storing an upload returns 400 with the exception message; either way the body is text/html.
 */
package com.branovia.vmanage.server.gwtrpc;

import com.branovia.core.localization.services.Messages;
import com.branovia.management.agents.discovery.services.AgentDiscoveryComponent;

import java.io.ByteArrayInputStream;

import org.apache.commons.io.IOUtils;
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
@RequestMapping("/discoveryScriptUpload")
public class DiscoveryScriptUploadController {
    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private AgentDiscoveryComponent agentDiscoveryComponent;

    @RequestMapping
    @ResponseBody
    public ResponseEntity<String> gwtServiceHandler(@RequestParam(value="fileUpload", required=false) MultipartFile file) {
        String responseMessage;
        HttpStatus statusCode;
        if (file == null) { // no file: store an empty discovery file
            String emptyJson = "{}";
            // The size passed is the byte length of "{}", which is 2.
            agentDiscoveryComponent.updateDiscoveryFile(emptyJson, "empty.json", emptyJson.getBytes().length);
            responseMessage = Messages.message("gwtrpc_ok");
            statusCode = HttpStatus.OK;
        } else {
            // The whole upload is read into memory; the stream wrapper exists only so IOUtils can
            // decode it as UTF-8.
            try (ByteArrayInputStream stream = new ByteArrayInputStream(file.getBytes())) {
                String content = IOUtils.toString(stream, "UTF-8");
                // getSize() is the uploaded size in bytes, which can differ from the decoded
                // string's length for multi-byte characters.
                agentDiscoveryComponent.updateDiscoveryFile(content, file.getOriginalFilename(), file.getSize());
                responseMessage = Messages.message("gwtrpc_ok");
                statusCode = HttpStatus.OK;
            } catch (Exception e) {
                logger.error("Error while processing uploaded discovery file", e);
                responseMessage = e.getMessage();
                statusCode = HttpStatus.BAD_REQUEST;
            }
        }

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.TEXT_HTML);

        return new ResponseEntity<>(responseMessage, headers, statusCode);
    }
}

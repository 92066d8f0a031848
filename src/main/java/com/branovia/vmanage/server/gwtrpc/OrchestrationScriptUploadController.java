/*
 * Receives the multipart field fileUpload and stores a non-empty file through
 * OrchestrationScriptService. It then writes an OrchestrationScriptInfo back to the client as
 * JSON, using Gson.
 */
package com.branovia.vmanage.server.gwtrpc;

import com.google.gson.Gson;
import com.branovia.management.entities.OrchestrationScript;
import com.branovia.management.services.OrchestrationScriptService;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

/**
 * Stores an uploaded orchestration script and returns its id and name to the client as JSON; an
 * empty file is answered as not valid.
 */
@Controller
@RequestMapping("/orchestrationScriptUpload")
public class OrchestrationScriptUploadController {

    @Autowired
    private OrchestrationScriptService orchestrationScriptService;

    @RequestMapping
    public void gwtServiceHandler(@RequestParam("fileUpload") MultipartFile file, final HttpServletResponse response)
            throws IOException {
        OrchestrationScriptInfo info = new OrchestrationScriptInfo();
        // An empty file skips create, which leaves valid false and id and fileName null; by
        // default Gson leaves null fields out, so the reply is {"valid":false}.
        if (!file.isEmpty()) {
            OrchestrationScript script = orchestrationScriptService.create(file.getOriginalFilename(), file.getBytes());
            info.valid = true;
            info.id = script.getId();
            info.fileName = script.getFileName();
        }
        response.setContentType("text/html");
        response.getOutputStream().print(new Gson().toJson(info));
        response.flushBuffer();
    }

    /**
     * These fields have no accessors; Gson reads them by reflection, so their names are the JSON
     * keys the client receives.
     */
    static class OrchestrationScriptInfo {
        boolean valid;
        Long id;
        String fileName;
    }
}

/*
 * Serves a stored orchestration script as a file download. The handler checks download_type,
 * parses script_id, reads the script through OrchestrationScriptService and writes its bytes.
 * attachment() builds the Content-Disposition header. Each failing step returns before anything is
 * written, leaving an empty response.
 */
package com.branovia.vmanage.server.gwtrpc;

import com.branovia.management.entities.OrchestrationScript;
import com.branovia.management.services.OrchestrationScriptService;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Downloads an orchestration script to the user (download_type=download, script_id=id); an
 * unknown id gives an empty answer.
 */
@Controller
@RequestMapping("/orchestrationScriptDownload")
public class OrchestrationScriptDownloadController {

    @Autowired
    private OrchestrationScriptService orchestrationScriptService;

    @RequestMapping
    public void gwtServiceHandler(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        if (!"download".equals(request.getParameter("download_type"))) {
            return;
        }
        Long id;
        try {
            // A missing script_id gives null, and Long.valueOf(null) also throws
            // NumberFormatException, so both a missing and a malformed id end here.
            id = Long.valueOf(request.getParameter("script_id"));
        } catch (NumberFormatException e) {
            return;
        }
        OrchestrationScript script = orchestrationScriptService.read(id);
        if (script == null) {
            return;
        }
        response.setContentType("application/x-download");
        // String.valueOf turns a null file name into the text "null" rather than failing inside
        // attachment.
        response.setHeader("Content-Disposition", attachment(String.valueOf(script.getFileName())));
        OutputStream out = response.getOutputStream();
        out.write(script.getContent());
        out.flush();
    }

    /**
     * The Content-Disposition value of a download named fileName: a quoted ASCII form, with other
     * characters as "_", and the exact name in UTF-8.
     */
    static String attachment(String fileName) throws IOException {
        // URLEncoder writes spaces as "+", so these are changed to %20. Example: the name a"é.sh
        // gives filename="a__.sh" and filename*=UTF-8''a%22%C3%A9.sh.
        return "attachment; filename=\"" + fileName.replaceAll("[\"\\\\]|[^\\x20-\\x7E]", "_")
                + "\"; filename*=UTF-8''" + URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
    }
}

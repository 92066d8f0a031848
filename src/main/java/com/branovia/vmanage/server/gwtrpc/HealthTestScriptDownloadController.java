/*
 * Sends health scripts as file downloads, choosing the response from the download_type parameter.
 * "download" loads the script whose id is in script_id and sends its content under the script's
 * file name. "download_example" sends a fixed template file instead. Any other type, an unparsable
 * id or an unknown script returns without writing anything, leaving an empty response with the
 * default status.
 */
package com.branovia.vmanage.server.gwtrpc;

import com.branovia.model.HealthScript;
import com.branovia.vmanage.server.service.HealthTestScriptService;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Downloads Health Script to the User (based on script id), or an example script.
 */
@Controller
@RequestMapping("/healthTestScriptDownload")
public class HealthTestScriptDownloadController  {

    private static final String EXAMPLE_SCRIPT_NAME = "Example.script";
    private static final String EXAMPLE_SCRIPT_BODY = "<policy name 128 bytes free text> <script> < description 512 bytes free text >";

    @Autowired
    private HealthTestScriptService healthTestScriptService;

    @RequestMapping
    public void gwtServiceHandler(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        doPost(request, response);
    }

    private void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String type = req.getParameter("download_type");
        if ("download".equals(type)) {
            String idString = req.getParameter("script_id");
            Long id;
            try {
                // A missing script_id also ends here, because Long.valueOf(null) throws
                // NumberFormatException.
                id = Long.valueOf(idString);
            } catch (NumberFormatException e) {
                return;
            }
            HealthScript healthScript = healthTestScriptService.get(id);
            if (healthScript == null) {
                return;
            }
            // getBytes uses the platform default charset, and the content type names no charset.
            byte[] buffer = healthScript.getContent().getBytes();
            resp.setContentType("application/x-download");
            resp.setHeader("Content-Disposition",
                    OrchestrationScriptDownloadController.attachment(String.valueOf(healthScript.getFileName())));
            OutputStream out = resp.getOutputStream();
            out.write(buffer);
            out.flush();
        } else if ("download_example".equals(type)) {
            byte[] buffer = EXAMPLE_SCRIPT_BODY.getBytes();
            resp.setContentType("application/x-download");
            // The example name is a fixed constant, so it is written unquoted.
            resp.setHeader("Content-Disposition", "attachment; filename=" + EXAMPLE_SCRIPT_NAME);
            OutputStream out = resp.getOutputStream();
            out.write(buffer);
            out.flush();
        }

    }

}

/*
 * Echoes the posted "data" parameter back to the browser as a download named after the "name"
 * parameter plus ".html".
 */
package com.branovia.vmanage.server.gwtrpc;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Sends the posted data back to the user as an HTML file download.
 */
@Controller
@RequestMapping("/htmlDownload")
public class HtmlReportDownloadController  {

    private static final String DATA_PARAMETER_NAME = "data";

    private static final String NAME_PARAMETER_NAME = "name";

    @RequestMapping
    public void gwtServiceHandler(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        doPost(request, response);
    }

    private void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        try (
                OutputStream out = resp.getOutputStream()) {
            // Control characters, double quotes and backslashes become underscores so the name
            // cannot break out of the quoted filename, e.g. a"b gives a_b.html; a missing name
            // becomes "null".
            String name = String.valueOf(req.getParameter(NAME_PARAMETER_NAME)).replaceAll("[\\p{Cntrl}\"\\\\]", "_");
            resp.setContentType("application/x-download");
            resp.setHeader("Content-Disposition", "attachment; filename=\"" + name + ".html\"");
            String res = req.getParameter(DATA_PARAMETER_NAME);
            // A missing data parameter makes getBytes throw NullPointerException; the bytes use
            // the platform default charset.
            byte[] buffer = res.getBytes();
            out.write(buffer);
            out.flush();
        }
    }
}

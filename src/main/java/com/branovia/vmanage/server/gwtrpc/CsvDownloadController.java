/*
 * Sends the "data" request parameter back as a downloadable attachment named data.csv, so text the
 * client already holds becomes a file download.
 */
package com.branovia.vmanage.server.gwtrpc;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/csvDownload")
public class CsvDownloadController {
    private static final String FILE_NAME = "data.csv";
    private static final String DATA_PARAMETER_NAME = "data";

    @RequestMapping
    public void gwtServiceHandler(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        doPost(request, response);
    }

    private void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
         // Headers are set before the first write, and try-with-resources closes the output stream
         // afterwards.
         try (OutputStream out = resp.getOutputStream()) {
             resp.setContentType("application/x-download");
             resp.setHeader("Content-Disposition",
                     "attachment; filename=" + FILE_NAME);
             String res = req.getParameter(DATA_PARAMETER_NAME);
             // getBytes() without a charset uses the platform default encoding for the CSV bytes.
             byte[] buffer = res.getBytes();
             out.write(buffer);
             out.flush();
         }

    }
}

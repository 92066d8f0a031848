/*
 * Sends a file from the server's temp folder to the browser as a download at /fileDownload. The
 * "path" request parameter is resolved against that folder by FileNamePatternService. The file is
 * read whole into memory and written out with an attachment Content-Disposition header carrying
 * its MIME-encoded name. A missing file or a name the pattern service rejects ends the request
 * with an empty body.
 */
package com.branovia.vmanage.server.gwtrpc;

import com.branovia.vmanage.server.service.FileNamePatternService;
import com.branovia.vmanage.server.service.TempFileCreatorService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import javax.mail.internet.MimeUtility;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/fileDownload")
public class FileDownloadController {

    /**
     * Name of the request parameter that holds the requested file name.
     */
    static final String FILE_PATH = "path";

    @Autowired
    private TempFileCreatorService tempFileCreatorService;

    @Autowired
    private FileNamePatternService fileNamePatternService;

    /**
     * No method attribute is given, so every HTTP method on /fileDownload reaches the same
     * handler.
     */
    @RequestMapping
    public void gwtServiceHandler(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        doPost(request, response);
    }

    private void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        OutputStream out = resp.getOutputStream();
        RandomAccessFile srcFile = null;
        try {
            
            File tempFolderPath = tempFileCreatorService.getTempFolderPath();

            // The raw parameter never opens a file directly; only the File returned by the pattern
            // service is read.
            File path = getValidFileName(tempFolderPath, req);

            srcFile = new RandomAccessFile(path, "r");

            resp.setContentType("application/x-download");

            File file = path;
            // MimeUtility.encodeText leaves plain ASCII names unchanged and turns others into an
            // RFC 2047 encoded word, so the header stays ASCII.
            String encodedFileName = MimeUtility.encodeText(file.getName());
            resp.setHeader("Content-Disposition", "attachment; filename=" + encodedFileName);

            // The buffer is sized to the whole file, so memory use grows with the file size.
            byte[] buffer = new byte[(int) srcFile.length()];
            srcFile.read(buffer);

            out.write(buffer);
            out.flush();
        } catch (FileNotFoundException | IllegalArgumentException e) {
            // Missing or rejected files produce an empty response
            return;
        } finally {
            // Runs on the early return from the catch as well, so the file handle is released
            // whether or not the download succeeds.
            if (srcFile != null) {
                srcFile.close();
            }
        }
    }

    private File getValidFileName(File tempFolderPath, HttpServletRequest req) throws IllegalArgumentException {
        String fileName = req.getParameter(FILE_PATH);
        return fileNamePatternService.getValidFileName(tempFolderPath, fileName);
    }


}

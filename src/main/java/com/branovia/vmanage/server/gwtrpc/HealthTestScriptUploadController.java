/*
 * Echoes an uploaded health script back to the browser: the multipart part "fileUpload" is read
 * into a string and written as JSON holding valid, fileName and fileContent. An empty upload
 * produces a response with no body.
 */
package com.branovia.vmanage.server.gwtrpc;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

/**
 * Reads an uploaded health script file and returns its name and content to the client as JSON.
 */
@Controller
@RequestMapping("/healthTestScriptUpload")
public class HealthTestScriptUploadController  {

    @RequestMapping
    public void gwtServiceHandler(@RequestParam("fileUpload") MultipartFile file, final HttpServletRequest request, final HttpServletResponse response)
            throws IOException {
        if (!file.isEmpty()) {
            String fileName = file.getOriginalFilename();
                String fileContent;
                // try-with-resources closes the upload stream even if reading fails.
                try (final InputStream stream = file.getInputStream()){
                    // This IOUtils.toString overload decodes with the platform default charset.
                    fileContent = IOUtils.toString(stream);
                }
                // valid is always true here; no content check is made before replying.
                HealthScriptInfo info = HealthScriptInfo.getHealthScriptInfo(true, fileName, fileContent);
                response.setContentType("text/html");
                Gson gson = new Gson();
                // Gson serialises the fields directly, so fileContent is included even though it
                // has no getter.
                response.getOutputStream().print(gson.toJson(info));
                response.flushBuffer();

        }
    }

    /**
     * Holder shaped for Gson: the JSON keys are its field names, so renaming a field changes what
     * the client receives.
     */
    public static class HealthScriptInfo {

        private boolean valid;
        private String fileName;
        private String fileContent;

        public static HealthScriptInfo getHealthScriptInfo(boolean valid, String fileName, String fileContent) {
            HealthScriptInfo info = new HealthScriptInfo();
            info.setFileName(fileName);
            info.setFileContent(fileContent);
            info.setValid(valid);
            return info;
        }
        public String getFileName() {
            return fileName;
        }
        public void setFileName(String fileName) {
            this.fileName = fileName;
        }
        public void setFileContent(String fileContent) {
            this.fileContent = fileContent;
        }

        public boolean isValid() {
            return valid;
        }

        public void setValid(boolean valid) {
            this.valid = valid;
        }

    }

}

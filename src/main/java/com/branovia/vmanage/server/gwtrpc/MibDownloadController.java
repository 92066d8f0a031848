/*
 * Serves the BRANOVIA-MIB.mib file as a download at /mibFileDownload. Spring routes the request to
 * gwtServiceHandler, which reuses the servlet's doPost. doPost first looks for the file on disk
 * under WEB-INF/classes, using the servlet context supplied through setServletContext; otherwise
 * it reads the same name from the class path. When found, the whole file is loaded into a byte
 * array and written out with an attachment Content-Disposition header.
 */
package com.branovia.vmanage.server.gwtrpc;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Controller;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.context.ServletContextAware;

@Controller
@RequestMapping("/mibFileDownload")
public class MibDownloadController extends HttpServlet implements ServletContextAware, InitializingBean {

    private static final long serialVersionUID = -4856397732143368091L;
    /**
     * Set by Spring through ServletContextAware, and doPost depends on it being present before any
     * request arrives.
     */
    private ServletContext servletContext;

    @Override
    public void afterPropertiesSet() throws Exception {
    }

    @Override
    public void setServletContext(ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    /**
     * No method is named in the mapping, so every HTTP method on this path is handled by
     * delegating to doPost.
     */
    @RequestMapping
    public void gwtServiceHandler(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        doPost(request, response);
    }


    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String path = servletContext.getRealPath("/WEB-INF/classes/BRANOVIA-MIB.mib");
        if (path == null || !new File(path).isFile()) { // not an exploded WAR: read it from the class path
            // Here the bare resource name is used for the header. The disk branch derives the
            // header name from the full path, which ends in the same file name.
            writeSourceToResponse(resp, "BRANOVIA-MIB.mib", StreamUtils.copyToByteArray(new ClassPathResource("BRANOVIA-MIB.mib").getInputStream()));
            return;
        }
        RandomAccessFile srcFile = getSourceFiles(path);
        if(srcFile!=null) {
            byte[] buffer = readSourceFile(srcFile);
            writeSourceToResponse(resp, path, buffer);
        }
    }

    private void writeSourceToResponse(HttpServletResponse resp, String path, byte[] buffer) throws IOException {
        resp.setContentType("application/x-download");
        // Only the last path segment goes into the filename: a real path ending in
        // /WEB-INF/classes/BRANOVIA-MIB.mib gives filename=BRANOVIA-MIB.mib.
        resp.setHeader("Content-Disposition", "attachment; filename=" + new File(path).getName());
        OutputStream out = resp.getOutputStream();
        out.write(buffer);
        out.flush();
    }

    private byte[] readSourceFile(RandomAccessFile srcFile) throws IOException {
        // The buffer is sized from the file length cast to int, so the file must fit in a single
        // array. The handle is closed here, so callers must not reuse it.
        byte[] buffer = new byte[(int) srcFile.length()];
        srcFile.read(buffer);
        srcFile.close();
        return buffer;
    }

    // Returns null when the file is missing, so nothing is written to the response
    private RandomAccessFile getSourceFiles(String path) {
        RandomAccessFile srcFile = null;
        try {
            srcFile = new RandomAccessFile(path, "r");
        } catch (FileNotFoundException e) {
        }
        return srcFile;
    }

}

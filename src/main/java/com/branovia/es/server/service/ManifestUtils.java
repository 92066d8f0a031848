package com.branovia.es.server.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.jar.Manifest;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The manifest of the deployed application (the WAR's META-INF/MANIFEST.MF) and the version it
 * states.
 */
@Component
public class ManifestUtils {

    private static final Logger log = LoggerFactory.getLogger(ManifestUtils.class);

    private static final String MANIFEST = "META-INF/MANIFEST.MF";

    /**
     * Optional: outside a web container only the class location is searched.
     */
    @Autowired(required = false)
    private ServletContext servletContext;

    /**
     * The application's manifest, or null when the application does not run from an archive that
     * has one (for example from the build's classes folder). The caller closes the stream.
     */
    public InputStream getManifestInputStream() throws IOException {
        // Read fully into memory here, so the archive stream is closed before returning and the
        // caller closes only an in-memory stream.
        byte[] manifest = readManifest();
        return manifest == null ? null : new ByteArrayInputStream(manifest);
    }

    /**
     * The Implementation-Version of the application's manifest; null when unknown.
     */
    public String getAppVersion() {
        try (InputStream in = getManifestInputStream()) {
            if (in != null) {
                String version = new Manifest(in).getMainAttributes().getValue("Implementation-Version");
                if (version != null) {
                    return version;
                }
            }
        } catch (IOException e) {
            log.warn("Cannot read the application manifest", e);
        }
        // Used when there is no manifest, it cannot be read or it has no Implementation-Version.
        // This value can be null too.
        return ManifestUtils.class.getPackage().getImplementationVersion();
    }

    private byte[] readManifest() throws IOException {
        // a WAR deployed or run with java -jar: the web application's own resources
        if (servletContext != null) {
            try (InputStream in = servletContext.getResourceAsStream("/" + MANIFEST)) {
                if (in != null) {
                    return toBytes(in);
                }
            }
        }
        // otherwise the archive that holds this class, if any
        URL classUrl = ManifestUtils.class.getResource(ManifestUtils.class.getSimpleName() + ".class");
        // Only a class loaded from an archive has a jar: URL. From a folder the protocol is file,
        // and null is returned.
        if (classUrl != null && "jar".equals(classUrl.getProtocol())) {
            String spec = classUrl.toString();
            // Keeps the archive part up to and including "!/". For example,
            // jar:file:/app.war!/com/x/ManifestUtils.class becomes
            // jar:file:/app.war!/META-INF/MANIFEST.MF.
            URL manifestUrl = new URL(spec.substring(0, spec.indexOf("!/") + 2) + MANIFEST);
            try (InputStream in = manifestUrl.openStream()) {
                return toBytes(in);
            } catch (IOException e) {
                log.debug("No manifest at {}", manifestUrl);
            }
        }
        return null;
    }

    private static byte[] toBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}

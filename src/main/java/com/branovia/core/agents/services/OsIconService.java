package com.branovia.core.agents.services;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.apache.commons.io.IOUtils;
import org.springframework.stereotype.Service;

/**
 * The icons of the operating systems: the art {@value #ICON_PATH}&lt;name&gt;.png on the
 * classpath (the name in lower case), else a blank placeholder.
 */
@Service
public class OsIconService {

    static final String ICON_PATH = "icons/os/";

    /**
     * The PNG icon of the operating system of this name.
     */
    public byte[] read(String name) {
        // Only letters, digits, '_', '.' and '-' reach the resource path, so a name containing '/'
        // never points into another folder. Null and other names get the placeholder.
        if (name != null && name.matches("[A-Za-z0-9_.-]+")) {
            // For example, "Windows" reads icons/os/windows.png.
            try (InputStream in = getClass().getClassLoader().getResourceAsStream(ICON_PATH + name.toLowerCase() + ".png")) {
                if (in != null) {
                    return IOUtils.toByteArray(in);
                }
            } catch (IOException e) {
                // A read error on existing art is thrown rather than replaced by the placeholder.
                throw new UncheckedIOException(e);
            }
        }
        return IconPlaceholder.get();
    }
}

package com.branovia.core.agents.services;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.branovia.model.shared.VariableOsType;
import com.branovia.model.shared.exceptions.VaiUploadNotSupportedException;
import com.branovia.os.OsArchitecture;
import com.branovia.os.OsFamily;
import com.branovia.os.OsName;
import com.branovia.packaging.CustomConfig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Reads a tool package (.vai file): a zip archive with the descriptor {@value #DESCRIPTOR} at its
 * root and, optionally, the tool icon {@value #ICON}; the other entries are the tool's own files.
 * The descriptor is JSON:
 *
 * <pre>
 * {"name": "mytool", "version": "1.0", "displayName": "My Tool",
 *  "osFamily": "LINUX", "architecture": "x64", "supportedOs": ["LINUX_UBUNTU"],
 *  "capabilities": ["AGENTLESS", "UNSTOPPABLE"],
 *  "customConfig": {"variables": [{"id": "PORT", "title": "Port", "help": "...",
 *                                  "type": "NUMBER", "required": true, "defaultValue": "80"}]}}
 * </pre>
 *
 * name, version and osFamily (WINDOWS, LINUX, SOLARIS or AIX) are needed; with no architecture
 * the package is for all, and with no supportedOs for every version of its family.
 */
final class VaiArchive {

    static final String DESCRIPTOR = "vai.json";

    static final String ICON = "icon.png";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Descriptor descriptor;

    private final byte[] icon;

    private VaiArchive(Descriptor descriptor, byte[] icon) {
        this.descriptor = descriptor;
        this.icon = icon;
    }

    /**
     * The package in the bytes; a file that is not a zip with a valid descriptor is not supported.
     */
    static VaiArchive read(byte[] content) throws VaiUploadNotSupportedException {
        byte[] descriptorBytes = null;
        byte[] icon = null;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(content))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (DESCRIPTOR.equals(entry.getName())) {
                    descriptorBytes = IOUtils.toByteArray(zip);
                } else if (ICON.equals(entry.getName())) {
                    icon = IOUtils.toByteArray(zip);
                }
            }
        } catch (IOException e) {
            throw new VaiUploadNotSupportedException("Not a tool package: " + e.getMessage());
        }
        if (descriptorBytes == null) {
            throw new VaiUploadNotSupportedException("Not a tool package: no " + DESCRIPTOR);
        }
        Descriptor descriptor;
        try {
            descriptor = MAPPER.readValue(descriptorBytes, Descriptor.class);
        } catch (IOException e) {
            throw new VaiUploadNotSupportedException("Invalid " + DESCRIPTOR + ": " + e.getMessage());
        }
        if (StringUtils.isBlank(descriptor.name) || StringUtils.isBlank(descriptor.version)
                || !isVariableOsType(descriptor.osFamily)) {
            throw new VaiUploadNotSupportedException(DESCRIPTOR + " needs a name, a version and an osFamily");
        }
        return new VaiArchive(descriptor, icon);
    }

    private static boolean isVariableOsType(OsFamily osFamily) {
        if (osFamily == null) {
            return false;
        }
        for (VariableOsType type : VariableOsType.values()) {
            if (type.name().equals(osFamily.name())) {
                return true;
            }
        }
        return false;
    }

    String getName() {
        return descriptor.name.trim();
    }

    String getVersion() {
        return descriptor.version.trim();
    }

    String getDisplayName() {
        return StringUtils.isBlank(descriptor.displayName) ? getName() : descriptor.displayName;
    }

    OsFamily getOsFamily() {
        return descriptor.osFamily;
    }

    OsArchitecture getArchitecture() {
        return descriptor.architecture == null ? OsArchitecture.ALL : descriptor.architecture;
    }

    List<OsName> getSupportedOs() {
        List<OsName> names = new ArrayList<>();
        if (descriptor.supportedOs != null) {
            names.addAll(descriptor.supportedOs);
        }
        if (names.isEmpty()) {
            names.add(OsFamily.inferOsNameFromOsFamily(descriptor.osFamily));
        }
        return names;
    }

    List<String> getCapabilities() {
        return descriptor.capabilities == null ? new ArrayList<>() : new ArrayList<>(descriptor.capabilities);
    }

    CustomConfig getCustomConfig() {
        return descriptor.customConfig == null ? new CustomConfig() : descriptor.customConfig;
    }

    byte[] getIcon() {
        return icon;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class Descriptor {
        public String name;
        public String version;
        public String displayName;
        public OsFamily osFamily;
        public OsArchitecture architecture;
        public List<OsName> supportedOs;
        public List<String> capabilities;
        public CustomConfig customConfig;
    }
}

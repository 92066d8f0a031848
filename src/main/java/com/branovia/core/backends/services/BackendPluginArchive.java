package com.branovia.core.backends.services;

import com.branovia.core.localization.services.Messages;
import com.branovia.packaging.CustomConfig;
import com.branovia.packaging.Variable;
import com.branovia.packaging.VariableType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Reads a backend plugin: a zip archive with the descriptor {@value #DESCRIPTOR} and the image
 * {@value #IMAGE} at its root; the other entries are the plugin's own files. The descriptor is
 * JSON:
 *
 * <pre>
 * {"tool": "mytool",
 *  "customConfig": {"variables": [{"id": "URL", "title": "Console URL", "type": "URL", "required": true},
 *                                 {"id": "PASSWORD", "title": "Password", "type": "PASSWORD"}]}}
 * </pre>
 *
 * The tool (the one whose backend the plugin reads) and the image are needed; without
 * customConfig the plugin has no configuration variables.
 */
final class BackendPluginArchive {

    static final String DESCRIPTOR = "plugin.json";

    static final String IMAGE = "icon.png";

    /**
     * Shared by all reads; it is never reconfigured after creation.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** The types of the variables the backends' configuration form shows. */
    private static final Set<VariableType> FORM_TYPES = EnumSet.of(VariableType.IP_ADDRESS, VariableType.NUMBER,
            VariableType.PASSWORD, VariableType.ENCRYPTED_PASSWORD, VariableType.STRING, VariableType.TEXT,
            VariableType.ARRAY_TEXT);

    private final String tool;

    private final String argumentsDefinition;

    private final byte[] image;

    private BackendPluginArchive(String tool, String argumentsDefinition, byte[] image) {
        this.tool = tool;
        this.argumentsDefinition = argumentsDefinition;
        this.image = image;
    }

    /**
     * The plugin in the bytes.
     *
     * @throws IllegalArgumentException the file is not a zip with a valid descriptor and an image
     */
    static BackendPluginArchive read(String fileName, byte[] content) {
        byte[] descriptorBytes = null;
        byte[] image = null;
        // Bytes that are not a zip, and an empty zip, both yield no entry at all, so this flag
        // catches both.
        boolean zip = false;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(content))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                zip = true;
                // Only exact root names match, so "dir/plugin.json" is one of the plugin's own
                // files. If a name occurs twice, the last entry wins.
                if (DESCRIPTOR.equals(entry.getName())) {
                    // Reads only the current entry, up to its end.
                    descriptorBytes = IOUtils.toByteArray(in);
                } else if (IMAGE.equals(entry.getName())) {
                    image = IOUtils.toByteArray(in);
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(Messages.message("backend_plugin_not_zip", fileName, e.getMessage()));
        }
        if (!zip) {
            throw new IllegalArgumentException(Messages.message("backend_plugin_not_zip", fileName, "no entries"));
        }
        if (descriptorBytes == null) {
            throw new IllegalArgumentException(Messages.message("backend_plugin_entry_missing", fileName, DESCRIPTOR));
        }
        // An empty image is refused like a missing one.
        if (image == null || image.length == 0) {
            throw new IllegalArgumentException(Messages.message("backend_plugin_entry_missing", fileName, IMAGE));
        }
        JsonNode descriptor;
        String argumentsDefinition = null;
        try {
            // A descriptor that parses to nothing is treated further down as having no tool.
            descriptor = MAPPER.readTree(descriptorBytes);
            JsonNode customConfig = descriptor == null ? null : descriptor.get("customConfig");
            if (customConfig != null && !customConfig.isNull()) {
                // Variables are checked on the mapped config, but what is stored is the
                // customConfig tree written out again, not the raw bytes.
                checkVariables(fileName, MAPPER.treeToValue(customConfig, CustomConfig.class));
                argumentsDefinition = MAPPER.writeValueAsString(customConfig);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(Messages.message("backend_plugin_descriptor_invalid", fileName, e.getMessage()));
        }
        JsonNode tool = descriptor == null ? null : descriptor.get("tool");
        // The tool must be a JSON string that is not blank; a number or an object is refused.
        if (tool == null || !tool.isTextual() || StringUtils.isBlank(tool.asText())) {
            throw new IllegalArgumentException(Messages.message("backend_plugin_descriptor_invalid", fileName,
                    "no tool"));
        }
        // Surrounding blanks are dropped, so " mytool " is stored as "mytool".
        return new BackendPluginArchive(tool.asText().trim(), argumentsDefinition, image);
    }

    /**
     * Every variable needs an id of its own, since the values of a backend are stored by it, and
     * a type the backend's configuration form has a field for.
     */
    private static void checkVariables(String fileName, CustomConfig config) {
        Set<String> ids = new HashSet<>();
        for (Variable variable : config.getVariables()) {
            // Ids are compared with their case, so "url" and "URL" are two ids, while a second
            // "URL" is refused.
            if (StringUtils.isBlank(variable.getId()) || !ids.add(variable.getId())) {
                throw new IllegalArgumentException(Messages.message("backend_plugin_descriptor_invalid", fileName,
                        "variable without an id of its own: " + variable.getId()));
            }
            // A variable without a type is refused too, since the set never contains null.
            if (!FORM_TYPES.contains(variable.getType())) {
                throw new IllegalArgumentException(Messages.message("backend_plugin_descriptor_invalid", fileName,
                        "variable " + variable.getId() + " has no type among " + FORM_TYPES));
            }
        }
    }

    String getTool() {
        return tool;
    }

    String getArgumentsDefinition() {
        return argumentsDefinition;
    }

    byte[] getImage() {
        return image;
    }
}

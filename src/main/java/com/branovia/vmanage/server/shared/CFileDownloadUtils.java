package com.branovia.vmanage.server.shared;

/**
 * File names for files downloaded from endpoints, shared by client and server so both use the
 * same names.
 */
public final class CFileDownloadUtils {

    private static final String CONNECTOR_DATA_FILE_PREFIX = "connector_data_";

    private static final String PRETTY_CONNECTOR_DATA_FILE_PREFIX = "ConnectorData_";

    /**
     * Characters that are not allowed in file names on common file systems.
     */
    private static final String ILLEGAL_FILENAME_CHARS = "\\/:*?\"<>|";

    private CFileDownloadUtils() {
    }

    /**
     * The name under which the connector data package of an endpoint server is retrieved and
     * stored.
     */
    public static String connectorDataFileName(long endpointServerId) {
        return CONNECTOR_DATA_FILE_PREFIX + endpointServerId;
    }

    /**
     * The name offered to the user for the connector data package of the named server.
     */
    public static String prettifyConnectorDataFileName(String serverName) {
        return PRETTY_CONNECTOR_DATA_FILE_PREFIX + serverName;
    }

    /**
     * Replaces every character that may not appear in a file name, and every control character,
     * with an underscore.
     */
    public static String sanitizeFilename(String filename) {
        StringBuilder result = new StringBuilder(filename.length());
        for (int i = 0; i < filename.length(); i++) {
            char c = filename.charAt(i);
            if (c < ' ' || c == 127 || ILLEGAL_FILENAME_CHARS.indexOf(c) >= 0) {
                result.append('_');
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }
}

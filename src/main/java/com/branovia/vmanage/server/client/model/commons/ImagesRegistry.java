package com.branovia.vmanage.server.client.model.commons;

import com.google.gwt.http.client.URL;
import com.branovia.vmanage.server.client.model.CVAgent;
import com.branovia.vmanage.server.shared.Tool;

/**
 * URLs of the tool icons, which the server serves by tool name.
 */
public class ImagesRegistry {

    private static final String TOOL_ICON_URL = "services/agentIcon?name=";

    private ImagesRegistry() {
    }

    /**
     * The icon of a tool, by its name.
     */
    public static String getToolIcon(String toolName) {
        // A null name is sent as an empty value. The name is encoded so that spaces or "&" cannot
        // break the query string.
        return TOOL_ICON_URL + URL.encodeQueryString(toolName == null ? "" : toolName);
    }

    public static String getAgentIcon(Tool tool) {
        return getToolIcon(tool == null ? null : tool.getName());
    }

    /**
     * The icon of the tool's vendor, shown at 20 pixels.
     */
    public static String getAgentVendor20Icon(Tool tool) {
        // Returns the same URL as getAgentIcon; nothing here picks a size.
        return getAgentIcon(tool);
    }

    public static String getAgentVendor20Icon(CVAgent agent) {
        return getAgentVendor20Icon(agent == null ? null : agent.getTool());
    }
}

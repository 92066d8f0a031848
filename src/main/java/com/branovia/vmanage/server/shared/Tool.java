package com.branovia.vmanage.server.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * A tool (agent) in a given version, as the client sees it. Two tools are equal when name and
 * version are equal; the display name does not count.
 */
public class Tool implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Separates name and version in the id made by {@link #toId(Tool)}. The id appears in element
     * ids and in lists joined with "," or ";", so the separator contains neither.
     */
    private static final String ID_SEPARATOR = "::";

    /**
     * Tool names of the management product's own agents start with this text.
     */
    private static final String BRANOVIA_TOOL_NAME_PREFIX = "branovia";

    private String name;
    private String version;
    private String displayName;
    private boolean inherited;

    public Tool() {
    }

    public Tool(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public Tool(String name, String version, String displayName) {
        this(name, version);
        this.displayName = displayName;
    }

    /**
     * The id of the tool: name and version joined by a separator. {@link #getAgentfromIdWithoutDisplayName}
     * turns it back into a tool.
     */
    public static String toId(Tool tool) {
        return tool.getName() + ID_SEPARATOR + tool.getVersion();
    }

    /**
     * The tool with the name and version in the given id (see {@link #toId(Tool)}); the display
     * name is not set. An id without a separator is taken as a name without version.
     */
    public static Tool getAgentfromIdWithoutDisplayName(String id) {
        int index = id.lastIndexOf(ID_SEPARATOR);
        if (index < 0) {
            return new Tool(id, null);
        }
        return new Tool(id.substring(0, index), id.substring(index + ID_SEPARATOR.length()));
    }

    public String getName() {
        return name;
    }

    public Tool setName(String name) {
        this.name = name;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public Tool setVersion(String version) {
        this.version = version;
        return this;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Tool setDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    /**
     * The name the product is shown with: the display name, or the tool name when there is no
     * display name.
     */
    public String getProductName() {
        return displayName == null || displayName.isEmpty() ? name : displayName;
    }

    /**
     * Name and version joined by a comma, as in the keys of the agent column facets.
     */
    public String getConcatedNameAndVersion() {
        return name + "," + version;
    }

    /**
     * Whether the tool permission comes from a group of the user rather than from the user.
     */
    public boolean isInherited() {
        return inherited;
    }

    public void setInherited(boolean inherited) {
        this.inherited = inherited;
    }

    /**
     * Whether this is one of the management product's own agents, told by the tool name.
     */
    public boolean isBranovia() {
        return name != null && name.toLowerCase().startsWith(BRANOVIA_TOOL_NAME_PREFIX);
    }

    @Override
    public int hashCode() {
        int result = 1;
        result = 31 * result + (name == null ? 0 : name.hashCode());
        result = 31 * result + (version == null ? 0 : version.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Tool other = (Tool) obj;
        return (name == null ? other.name == null : name.equals(other.name))
                && (version == null ? other.version == null : version.equals(other.version));
    }

    @Override
    public String toString() {
        return name + " " + version;
    }
}

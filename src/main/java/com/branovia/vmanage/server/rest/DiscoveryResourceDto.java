package com.branovia.vmanage.server.rest;

/**
 * A discovery resource (a vCenter discovery source) in the REST API: its name, the vCenter's host,
 * the user name (and, when one is added, the password), its kind and the URL of the resource.
 */
public class DiscoveryResourceDto {

    /**
     * The kinds of discovery resources; the names are those of DiscoverySourceType.
     */
    public enum DiscoverySourceDtoType {
        /**
         * A kind added here must also be named in DiscoverySourceType.
         */
        VSPHERE,
        AMAZON_EC2,
        ARM,
        AD,
        WSUS
    }

    private String sourceName;

    private String serverName;

    private String username;

    private String password;

    private DiscoverySourceDtoType type;

    /**
     * This is the URL of this resource in the REST API; serverName holds the vCenter's host.
     */
    private String url;

    public DiscoveryResourceDto() {
    }

    /**
     * Leaves password and url null; set them with the setters when they are needed.
     */
    public DiscoveryResourceDto(String sourceName, String serverName, String username, DiscoverySourceDtoType type) {
        this.sourceName = sourceName;
        this.serverName = serverName;
        this.username = username;
        this.type = type;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public DiscoverySourceDtoType getType() {
        return type;
    }

    public void setType(DiscoverySourceDtoType type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}

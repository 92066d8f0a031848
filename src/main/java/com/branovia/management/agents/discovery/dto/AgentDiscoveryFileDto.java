package com.branovia.management.agents.discovery.dto;

/**
 * A version of the agent discovery file: its content, version and the name it was uploaded with.
 */
public class AgentDiscoveryFileDto {

    private Long version;

    private String fileName;

    private String longTextContent;

    /**
     * Values are fixed when the DTO is built; there are no setters.
     */
    public AgentDiscoveryFileDto(Long version, String fileName, String longTextContent) {
        this.version = version;
        this.fileName = fileName;
        this.longTextContent = longTextContent;
    }

    public Long getVersion() {
        return version;
    }

    public String getFileName() {
        return fileName;
    }

    public String getLongTextContent() {
        return longTextContent;
    }
}

/*
 * Client bean for an Amazon EC2 source: the access and secret keys, the tag import choice and a
 * list of tag names. The converter fills every field except the secret key.
 */
package com.branovia.management.discovery.gwt.entities;

import com.branovia.model.shared.DiscoverySourceType;

import java.util.List;

/**
 * An Amazon EC2 discovery source and which instance tags it imports.
 */
public class CAmazonDiscoverySource extends AbstractDiscoverySource {

    private static final long serialVersionUID = 1L;

    private String accessKey;
    /**
     * Never filled by DiscoverySourceConverter, so it is null on sources read from the server.
     */
    private String secretKey;
    private CTagsImportStrategy tagsImportStrategy;
    /**
     * The converter gives each bean its own ArrayList copy, or null when the entity has no list.
     */
    private List<String> specificTagsToImport;

    public CAmazonDiscoverySource() {
    }

    @Override
    public DiscoverySourceType getDiscoverySourceType() {
        return DiscoverySourceType.AMAZON_EC2;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public CTagsImportStrategy getTagsImportStrategy() {
        return tagsImportStrategy;
    }

    public void setTagsImportStrategy(CTagsImportStrategy tagsImportStrategy) {
        this.tagsImportStrategy = tagsImportStrategy;
    }

    public List<String> getSpecificTagsToImport() {
        return specificTagsToImport;
    }

    public void setSpecificTagsToImport(List<String> specificTagsToImport) {
        this.specificTagsToImport = specificTagsToImport;
    }
}

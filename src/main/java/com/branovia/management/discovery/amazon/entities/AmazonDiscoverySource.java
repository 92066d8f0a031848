/*
 * Persists an Amazon EC2 discovery source. On top of what ActivatableDiscoverySource holds, it
 * keeps the access key, the secret key as a SecureString, the tag import strategy and an ordered
 * list of tag names in a table of their own. AmazonDiscoverySourceService fills these fields. It
 * compares getObjectDescription before and after a change to decide whether to write an audit
 * entry.
 */
package com.branovia.management.discovery.amazon.entities;

import com.branovia.management.discovery.entities.ActivatableDiscoverySource;
import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.model.shared.DiscoverySourceType;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OrderColumn;
import javax.persistence.Table;

/**
 * An Amazon Web Services account whose EC2 instances become servers: the access key pair it is
 * read with and which instance tags are imported.
 */
@Entity
@Table(name = "amazondiscoverysource")
public class AmazonDiscoverySource extends ActivatableDiscoverySource {

    @Column(name = "accesskey", nullable = false)
    private String accessKey;

    @Column(name = "secretkey")
    private SecureString secretKey;

    /**
     * Stored by constant name, so renaming a TagsImportStrategy constant leaves existing rows
     * unreadable; a new source starts at NONE.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "tagsimportstrategy", nullable = false)
    private TagsImportStrategy tagsImportStrategy = TagsImportStrategy.NONE;

    /**
     * Kept in a separate table keyed by the source id, with tagorder holding each tag's list
     * position; loaded together with the source.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "amazondiscoverysource_tag", joinColumns = @JoinColumn(name = "amazondiscoverysource_id"))
    @OrderColumn(name = "tagorder")
    @Column(name = "tag", nullable = false)
    private List<String> specificTagsToImport = new ArrayList<>();

    /**
     * JPA uses this when it rebuilds a row. It bypasses the naming constructor, so it has to set
     * the type itself.
     */
    protected AmazonDiscoverySource() {
        setType(DiscoverySourceType.AMAZON_EC2);
    }

    public AmazonDiscoverySource(String name) {
        super(name, DiscoverySourceType.AMAZON_EC2);
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public SecureString getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(SecureString secretKey) {
        this.secretKey = secretKey;
    }

    public TagsImportStrategy getTagsImportStrategy() {
        return tagsImportStrategy;
    }

    public void setTagsImportStrategy(TagsImportStrategy tagsImportStrategy) {
        this.tagsImportStrategy = tagsImportStrategy;
    }

    public List<String> getSpecificTagsToImport() {
        return specificTagsToImport;
    }

    public void setSpecificTagsToImport(List<String> specificTagsToImport) {
        this.specificTagsToImport = specificTagsToImport;
    }

    @Override
    public String getObjectDescription() {
        // Only the name and the access key appear here, so the service sees a different
        // description only when one of these two changes.
        return "Amazon EC2 '" + getName() + "' (" + accessKey + ")";
    }
}

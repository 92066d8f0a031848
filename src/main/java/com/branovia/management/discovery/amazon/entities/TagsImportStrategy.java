package com.branovia.management.discovery.amazon.entities;

/**
 * Which EC2 instance tags become tags of the discovered servers. The constants match the client's
 * CTagsImportStrategy by name.
 */
public enum TagsImportStrategy {
    /**
     * Stored by name in tagsimportstrategy; renaming a constant breaks stored rows.
     */
    ALL,
    NONE,
    SPECIFIC
}

package com.branovia.vmanage.server.rest;

import java.util.Objects;

/**
 * A link from a REST resource to another: its relation and its URL.
 */
public class Link {

    private String rel;

    private String href;

    public Link() {
    }

    public Link(String rel, String href) {
        this.rel = rel;
        this.href = href;
    }

    public String getRel() {
        return rel;
    }

    public void setRel(String rel) {
        this.rel = rel;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    /**
     * Links are equal when they have the same relation and URL, so a resource's ETag, which hashes
     * its links, stays the same while they do.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Link)) {
            return false;
        }
        Link other = (Link) obj;
        // Null fields compare equal to null, so two empty links are equal.
        return Objects.equals(rel, other.rel) && Objects.equals(href, other.href);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals; change both together, or hash-based sets and the
        // ETag stop agreeing.
        return Objects.hash(rel, href);
    }
}

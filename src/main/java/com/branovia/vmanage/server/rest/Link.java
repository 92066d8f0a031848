package com.branovia.vmanage.server.rest;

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
}

package com.branovia.vmanage.server.rest;

import java.util.ArrayList;
import java.util.List;

/**
 * A REST resource with its own URL and links to related resources.
 */
public class RestResource {

    private String url;

    private List<Link> links = new ArrayList<>();

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Returns the live list; changes made through it change this resource.
     */
    public List<Link> getLinks() {
        return links;
    }

    public void setLinks(List<Link> links) {
        // Null becomes an empty list, so addLink and getLink never meet a null list.
        this.links = links == null ? new ArrayList<>() : links;
    }

    public void addLink(String rel, String href) {
        links.add(new Link(rel, href));
    }

    /**
     * The first link with this relation, or null.
     */
    public Link getLink(String rel) {
        // The first link with the relation wins when several share it. A null rel throws, and
        // links whose own rel is null are passed over.
        for (Link link : links) {
            if (rel.equals(link.getRel())) {
                return link;
            }
        }
        return null;
    }
}

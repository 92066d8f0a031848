package com.branovia.vmanage.server.rest;

/**
 * A health script attached to a revision of a configuration package: the interval it runs at,
 * with links to the script ("script") and to the package revision ("configPackage").
 */
public class HealthScriptInConfigPackageDto extends RestResource {

    private int interval;

    public HealthScriptInConfigPackageDto() {
    }

    /**
     * An attachment of the script at this URL.
     */
    public HealthScriptInConfigPackageDto(String scriptUrl) {
        // The relation is "script", the one extractLinkId reads the id from.
        addLink("script", scriptUrl);
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    /**
     * The id the link of this relation ends with (the last segment of its URL), or null when
     * there is no such link or it does not end with an id.
     */
    public Long extractLinkId(String rel) {
        Link link = getLink(rel);
        if (link == null || link.getHref() == null) {
            return null;
        }
        String href = link.getHref();
        int end = href.length();
        // Trailing slashes are skipped, so ".../scripts/42/" and ".../scripts/42" both give 42.
        while (end > 0 && href.charAt(end - 1) == '/') {
            end--;
        }
        // With no slash left, lastIndexOf returns -1 and the whole href is taken. An href of "/"
        // gives "", which fails to parse and yields null.
        String id = href.substring(href.lastIndexOf('/', end - 1) + 1, end);
        try {
            return Long.valueOf(id);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}

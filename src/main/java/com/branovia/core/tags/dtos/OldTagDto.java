/*
 * A mutable bean for one tag: its id, name, colour and URL. The accessors only get and set, with
 * no checks or defaults, so any field stays null until a caller sets it.
 */
package com.branovia.core.tags.dtos;

import com.branovia.model.shared.TagColor;

/**
 * A tag as the REST API shows it on a server.
 */
public class OldTagDto {

    private Long id;

    private String name;

    /**
     * The colour is not defaulted here.
     */
    private TagColor tagColor;

    private String url;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TagColor getTagColor() {
        return tagColor;
    }

    public void setTagColor(TagColor tagColor) {
        this.tagColor = tagColor;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}

/*
 * A serializable holder for a JSON filter string and optional sub-filter strings, carried inside a
 * PageQuery. setJsonFilter returns this so it can be chained right after construction, while
 * setJsonSubFilters returns nothing.
 */
package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.List;

/**
 * A server query in the JSON (Mongo-style) filter language, with sub-filters that further restrict
 * it.
 */
public class JSONQueryFilter implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String jsonFilter;
    /**
     * Null when no sub-filters are set; the list is stored as given, not copied.
     */
    private List<String> jsonSubFilters;

    public JSONQueryFilter() {
    }

    public String getJsonFilter() {
        return jsonFilter;
    }

    public JSONQueryFilter setJsonFilter(String jsonFilter) {
        this.jsonFilter = jsonFilter;
        return this;
    }

    public List<String> getJsonSubFilters() {
        return jsonSubFilters;
    }

    public void setJsonSubFilters(List<String> jsonSubFilters) {
        this.jsonSubFilters = jsonSubFilters;
    }
}

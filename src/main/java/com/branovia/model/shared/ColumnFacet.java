/*
 * Groups facet values under one table column's key. The class is serializable for GWT RPC and
 * Java.
 */
package com.branovia.model.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The facets of one table column, keyed by the column key.
 */
public class ColumnFacet implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String columnKey;
    /**
     * The list starts empty, so a new instance has no facets rather than null. setFacets replaces
     * the whole list.
     */
    private List<Facet> facets = new ArrayList<Facet>();

    public ColumnFacet() {
    }

    public String getColumnKey() {
        return columnKey;
    }

    public void setColumnKey(String columnKey) {
        this.columnKey = columnKey;
    }

    public List<Facet> getFacets() {
        return facets;
    }

    public void setFacets(List<Facet> facets) {
        this.facets = facets;
    }
}

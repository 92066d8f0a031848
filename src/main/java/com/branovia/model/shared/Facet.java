package com.branovia.model.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * One value of a column facet: the value's label, how many rows have it, and the filter text that
 * selects those rows.
 */
public class Facet implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String label;
    private int total;
    private String facetFilter;

    /**
     * No-argument constructor for GWT RPC and Java deserialization, which build the object first
     * and then set its fields.
     */
    public Facet() {
    }

    /**
     * Leaves facetFilter null until setFacetFilter is called.
     */
    public Facet(String label, int total) {
        this.label = label;
        this.total = total;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public String getFacetFilter() {
        return facetFilter;
    }

    public void setFacetFilter(String facetFilter) {
        this.facetFilter = facetFilter;
    }
}

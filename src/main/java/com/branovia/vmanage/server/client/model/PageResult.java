package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.branovia.model.shared.ColumnFacet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of a table: its rows, the number of rows matching the filter, and the facets (value
 * counts)
 * of the requested columns.
 */
public class PageResult<T> implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private long requestQueryId;
    /**
     * Counts all rows that match the filter, not only the rows on this page. It is 0 until set.
     */
    private int totalCount;
    /**
     * Null until set, unlike the facet lists, which start empty.
     */
    private List<T> entries;
    // A table whose page service computes no facets (the backends) sends none.
    private List<ColumnFacet> columnFacets = new ArrayList<ColumnFacet>();
    // Only the servers table has dynamic (per-agent) columns; other tables send none.
    private List<ColumnFacet> dynamicFacets = new ArrayList<ColumnFacet>();

    public PageResult() {
    }

    public long getRequestQueryId() {
        return requestQueryId;
    }

    public void setRequestQueryId(long requestQueryId) {
        this.requestQueryId = requestQueryId;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public List<T> getEntries() {
        return entries;
    }

    public void setEntries(List<T> entries) {
        this.entries = entries;
    }

    public List<ColumnFacet> getColumnFacets() {
        return columnFacets;
    }

    public void setColumnFacets(List<ColumnFacet> columnFacets) {
        // Accepts null, which replaces the empty default list.
        this.columnFacets = columnFacets;
    }

    public List<ColumnFacet> getDynamicFacets() {
        return dynamicFacets;
    }

    public void setDynamicFacets(List<ColumnFacet> dynamicFacets) {
        this.dynamicFacets = dynamicFacets;
    }
}

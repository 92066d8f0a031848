package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.List;

/**
 * A request for one page of a table: where the page starts, how many rows it has, the filter and
 * sort
 * (both as JSON), the columns to count facets for, and an id that the result echoes.
 */
public class PageQuery<T> implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Counted in rows, not pages: GWTPageConverter sets it to page * limit.
     */
    private int offset;
    /**
     * Stays 0 when not set. GWTPageConverter also passes 0 when the page size is missing.
     */
    private int limit;
    private String jsonSort;
    private JSONQueryFilter jsonQueryFilter;
    /**
     * Null when not set; no list is created by default.
     */
    private List<String> columnKeysForFacets;
    private long requestQueryId;

    public PageQuery() {
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public String getJsonSort() {
        return jsonSort;
    }

    public void setJsonSort(String jsonSort) {
        this.jsonSort = jsonSort;
    }

    public JSONQueryFilter getJsonQueryFilter() {
        return jsonQueryFilter;
    }

    public void setJsonQueryFilter(JSONQueryFilter jsonQueryFilter) {
        this.jsonQueryFilter = jsonQueryFilter;
    }

    public List<String> getColumnKeysForFacets() {
        return columnKeysForFacets;
    }

    public void setColumnKeysForFacets(List<String> columnKeysForFacets) {
        this.columnKeysForFacets = columnKeysForFacets;
    }

    public long getRequestQueryId() {
        return requestQueryId;
    }

    public void setRequestQueryId(long requestQueryId) {
        this.requestQueryId = requestQueryId;
    }
}

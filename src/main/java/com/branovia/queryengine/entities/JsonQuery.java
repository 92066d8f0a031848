package com.branovia.queryengine.entities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.persistence.criteria.JoinType;

/**
 * A query for MongoStyleQueryUtil: a filter, the page (offset and limit; a limit below 1 means
 * every row), the sort as JSON ({"name":"ASCENDING","ip":"DESCENDING"}), the fields to count
 * facets for (each a field or comma-joined fields such as "source,tagName") and the associations
 * to fetch with the results.
 */
public class JsonQuery {

    /** Matches nothing: an "$or" of no alternatives. */
    private static final String NONE_FILTER = "{\"$or\":[]}";

    private Filter filter;

    private Integer offset;

    private Integer limit;

    private String sort;

    private List<String> facetFields = new ArrayList<>();

    /**
     * Iteration follows the order fields were added. Adding a field again replaces its join type
     * without moving it.
     */
    private Map<String, JoinType> fetchFields = new LinkedHashMap<>();

    public JsonQuery() {
    }

    public JsonQuery(Filter filter) {
        this.filter = filter;
    }

    public JsonQuery(Filter filter, Integer offset, Integer limit, String sort) {
        this.filter = filter;
        this.offset = offset;
        this.limit = limit;
        this.sort = sort;
    }

    /**
     * A query that matches no entity; callers compare against it with equals.
     */
    public static JsonQuery none() {
        // Each call builds a new instance, so a caller recognises the result only by equals.
        // Changing its offset, limit, sort, facets or fetch fields makes it no longer equal
        // none().
        return new JsonQuery(new Filter(NONE_FILTER));
    }

    public Filter getFilter() {
        return filter;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    public Integer getOffset() {
        return offset;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public List<String> getFacetFields() {
        // Returns the live list, unlike setFacetFields; adding to it changes this query and its
        // equality.
        return facetFields;
    }

    public void setFacetFields(List<String> facetFields) {
        // Copied, so later changes to the caller's list do not reach this query; null becomes
        // empty.
        this.facetFields = facetFields == null ? new ArrayList<>() : new ArrayList<>(facetFields);
    }

    public Map<String, JoinType> getFetchFields() {
        return fetchFields;
    }

    /**
     * Fetches the association (a field or a dotted path) together with the results.
     */
    public void addFetchField(String field, JoinType joinType) {
        fetchFields.put(field, joinType);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof JsonQuery)) {
            return false;
        }
        JsonQuery other = (JsonQuery) o;
        return Objects.equals(filter, other.filter) && Objects.equals(offset, other.offset)
                && Objects.equals(limit, other.limit) && Objects.equals(sort, other.sort)
                && facetFields.equals(other.facetFields) && fetchFields.equals(other.fetchFields);
    }

    @Override
    public int hashCode() {
        return Objects.hash(filter, offset, limit, sort, facetFields, fetchFields);
    }

    @Override
    public String toString() {
        // Fetch fields are left out of the text, so two unequal queries can print the same.
        return "JsonQuery[filter=" + filter + ", offset=" + offset + ", limit=" + limit + ", sort=" + sort
                + ", facets=" + facetFields + "]";
    }
}

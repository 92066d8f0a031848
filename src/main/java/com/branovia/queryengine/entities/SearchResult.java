package com.branovia.queryengine.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of entities with the number of all matching entities and the requested facets.
 * Dynamic facets are computed by the service that runs the search, when it has any.
 */
public class SearchResult<T> {

    private final List<T> results;

    /**
     * Counts every match, not just this page, so it can exceed results.size().
     */
    private final long totalResults;

    private final List<FieldFacet> fieldFacets;

    /**
     * Starts empty rather than null, so a search with no dynamic facets still returns a list.
     * setDynamicFacets(null) sets null.
     */
    private List<FieldFacet> dynamicFacets = new ArrayList<>();

    public SearchResult(List<T> results, long totalResults, List<FieldFacet> fieldFacets) {
        this.results = results;
        this.totalResults = totalResults;
        this.fieldFacets = fieldFacets;
    }

    public List<T> getResults() {
        return results;
    }

    public long getTotalResults() {
        return totalResults;
    }

    public List<FieldFacet> getFieldFacets() {
        return fieldFacets;
    }

    public List<FieldFacet> getDynamicFacets() {
        return dynamicFacets;
    }

    public void setDynamicFacets(List<FieldFacet> dynamicFacets) {
        this.dynamicFacets = dynamicFacets;
    }
}

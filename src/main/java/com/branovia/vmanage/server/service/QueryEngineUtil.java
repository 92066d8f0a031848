package com.branovia.vmanage.server.service;

import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.vmanage.server.client.model.JSONQueryFilter;
import com.branovia.vmanage.server.client.model.PageQuery;

/**
 * Turns a table's page query into a query for the query engine.
 */
public final class QueryEngineUtil {

    /**
     * Static helpers only; never instantiated.
     */
    private QueryEngineUtil() {
    }

    /**
     * The page query's filter with its sub-filters, offset, limit, sort and facet column keys.
     */
    public static JsonQuery createJsonQueryWithOffsetLimitSortAndFacets(PageQuery<?> pageQuery) {
        JSONQueryFilter queryFilter = pageQuery.getJsonQueryFilter();
        // Without a page filter, the Filter is built from null and no sub-filters are added.
        Filter filter = new Filter(queryFilter == null ? null : queryFilter.getJsonFilter());
        if (queryFilter != null && queryFilter.getJsonSubFilters() != null) {
            // Sub-filters are passed in the order of the page filter's list.
            filter.addSubQueries(queryFilter.getJsonSubFilters().toArray(new String[0]));
        }
        JsonQuery jsonQuery = new JsonQuery(filter, pageQuery.getOffset(), pageQuery.getLimit(), pageQuery.getJsonSort());
        jsonQuery.setFacetFields(pageQuery.getColumnKeysForFacets());
        return jsonQuery;
    }
}

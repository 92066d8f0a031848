package com.branovia.vmanage.server.client.model.queryengine;

import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.vmanage.server.client.model.PageQuery;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Turns a client's page request into a query engine query. Server-side only.
 */
@Component
public class PageQueryUtil {

    @Autowired
    private JsonQueryFilterUtil jsonQueryFilterUtil;

    /**
     * The query of the page: its filter with sub-filters, offset, limit, sort and the columns to
     * count facets for.
     */
    public JsonQuery toJsonQuery(PageQuery<?> pageQuery) {
        // A missing client filter becomes a filter without a query, so a page request without a
        // filter matches every row.
        JsonQuery jsonQuery = new JsonQuery(jsonQueryFilterUtil.toFilter(pageQuery.getJsonQueryFilter()),
                pageQuery.getOffset(), pageQuery.getLimit(), pageQuery.getJsonSort());
        jsonQuery.setFacetFields(pageQuery.getColumnKeysForFacets());
        return jsonQuery;
    }
}

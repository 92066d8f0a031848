package com.branovia.vmanage.server.client.model.queryengine;

import com.branovia.queryengine.entities.Filter;
import com.branovia.vmanage.server.client.model.JSONQueryFilter;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Converts between the client's JSON query filters and the query engine's filters. Server-side
 * only.
 */
@Component
public class JsonQueryFilterUtil {

    /**
     * The query engine filter of a client filter, with the client's sub-filters as sub-queries. A
     * missing filter, or one without a JSON query, matches everything.
     */
    public Filter toFilter(JSONQueryFilter queryFilter) {
        if (queryFilter == null) {
            return new Filter(null);
        }
        Filter filter = new Filter(queryFilter.getJsonFilter());
        List<String> subFilters = queryFilter.getJsonSubFilters();
        // Sub-queries are added only when there are any, so null and an empty list give the same
        // filter.
        if (subFilters != null && !subFilters.isEmpty()) {
            filter.addSubQueries(subFilters.toArray(new String[0]));
        }
        return filter;
    }

    /**
     * The client filter of a query engine filter; null for null.
     */
    public JSONQueryFilter toFilter(Filter filter) {
        if (filter == null) {
            return null;
        }
        JSONQueryFilter queryFilter = new JSONQueryFilter();
        queryFilter.setJsonFilter(filter.getQuery());
        List<String> subQueries = filter.getSubQueries();
        // An empty list leaves the client's sub-filters unset, so null and empty sub-filters map
        // alike in both directions.
        if (!subQueries.isEmpty()) {
            // The list is copied so the client filter does not share the engine filter's list.
            queryFilter.setJsonSubFilters(new ArrayList<String>(subQueries));
        }
        return queryFilter;
    }

    /**
     * A filter that selects the entities whose field has one of the values, for example
     * {"id":{"$in":[3,7]}}.
     */
    public JSONQueryFilter createJsonQueryFilterByField(String field, Long[] values) {
        StringBuilder json = new StringBuilder("{\"");
        // The field name is escaped so a quote or backslash in it cannot end the JSON string
        // early.
        json.append(escape(field)).append("\":{\"$in\":[");
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                json.append(',');
            }
            // Null elements are written as JSON null. An empty array gives {"f":{"$in":[]}}.
            json.append(values[i] == null ? "null" : values[i].toString());
        }
        json.append("]}}");
        return new JSONQueryFilter().setJsonFilter(json.toString());
    }

    /**
     * Only the backslash and the quote are escaped, and the backslash goes first so the
     * backslashes added before quotes are not doubled.
     */
    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}

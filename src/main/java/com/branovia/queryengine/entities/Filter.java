package com.branovia.queryengine.entities;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A Mongo-style JSON filter, e.g. {"status":{"$in":["OK","UNKNOWN"]}}, with sub-queries that
 * further restrict it: an entity matches when it matches the query and every sub-query. A null or
 * empty query matches everything.
 */
public class Filter {

    private final String query;

    /**
     * Null entries are dropped on add, so this list never holds null.
     */
    private final List<String> subQueries = new ArrayList<>();

    public Filter(String query) {
        this.query = query;
    }

    /**
     * A null array adds nothing, just as a null element does.
     */
    public Filter(String query, String[] subQueries) {
        this(query);
        addSubQueries(subQueries);
    }

    public void addSubQueries(String... subQueries) {
        if (subQueries != null) {
            for (String subQuery : subQueries) {
                if (subQuery != null) {
                    this.subQueries.add(subQuery);
                }
            }
        }
    }

    public String getQuery() {
        return query;
    }

    /**
     * A copy of the sub-queries, in the order they were added.
     */
    public List<String> getSubQueries() {
        return new ArrayList<>(subQueries);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Filter)) {
            return false;
        }
        Filter other = (Filter) o;
        // Sub-query order counts for equality, although the sub-queries are ANDed, so order does
        // not change what matches.
        return Objects.equals(query, other.query) && subQueries.equals(other.subQueries);
    }

    @Override
    public int hashCode() {
        return Objects.hash(query, subQueries);
    }

    @Override
    public String toString() {
        return subQueries.isEmpty() ? String.valueOf(query) : query + " " + subQueries;
    }
}

package com.branovia.queryengine.services;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Tuple;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Fetch;
import javax.persistence.criteria.FetchParent;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Selection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import com.branovia.queryengine.entities.FieldFacet;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Runs Mongo-style JSON queries over any entity class with JPA Criteria, and builds the JSON of
 * simple filters.
 *
 * <p>Filter grammar: a JSON object whose entries must all hold. An entry is
 * <ul>
 * <li>{@code "$and": [obj, ...]} or {@code "$or": [obj, ...]} (null elements are skipped; an empty
 * "$or" matches nothing);</li>
 * <li>{@code "field": value} (equality), {@code "field": null} (no value);</li>
 * <li>{@code "field": {"$op": arg, ...}} with $eq, $ne, $in, $nin (arrays, may hold null), $gt,
 * $gte, $lt, $lte (dates in epoch milliseconds) and $like_nocase (contains, case-insensitive);
 * $ne and $nin also match a missing value;</li>
 * <li>{@code "field": {"sub": cond, ...}}, the same as {@code "field.sub": cond};</li>
 * <li>{@code "collection": {"$nin": {"sub": cond, ...}}}: no element of the collection matches.</li>
 * </ul>
 * Fields are dotted paths ("hardwareState.cpuCount") after the aliases registered for the entity
 * class. A condition on a path through a collection holds when some element satisfies it, and the
 * positive conditions of one object on the same collection must hold for the same element; $ne and
 * $nin there mean that no element has the value(s), and an object of only null tests means that no
 * element has a value.
 */
@Component
public class MongoStyleQueryUtil {

    private static final Logger log = LoggerFactory.getLogger(MongoStyleQueryUtil.class);

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Per entity class, an unmodifiable alias map. Registering again merges into it, and the later
     * path wins for a key given twice.
     */
    private final Map<Class<?>, Map<String, String>> fieldAliases = new ConcurrentHashMap<>();

    /** {"field":{"$in":[values]}} */
    public String in(String field, Object... values) {
        ObjectNode condition = FilterCompiler.MAPPER.createObjectNode();
        ArrayNode array = condition.putArray("$in");
        for (Object value : values) {
            array.add(FilterCompiler.MAPPER.valueToTree(value));
        }
        return field(field, condition);
    }

    /** {"field":{"$ne":value}} */
    public String notEquals(String field, Object value) {
        ObjectNode condition = FilterCompiler.MAPPER.createObjectNode();
        condition.set("$ne", FilterCompiler.MAPPER.valueToTree(value));
        return field(field, condition);
    }

    /** {"$and":[queries]} */
    public String and(String... queries) {
        ObjectNode and = FilterCompiler.MAPPER.createObjectNode();
        ArrayNode array = and.putArray("$and");
        for (String query : queries) {
            array.add(FilterCompiler.parse(query));
        }
        return and.toString();
    }

    private String field(String field, ObjectNode condition) {
        ObjectNode node = FilterCompiler.MAPPER.createObjectNode();
        node.set(field, condition);
        return node.toString();
    }

    /**
     * Registers the field aliases of an entity class: a key the clients send (or a key prefix) and
     * the entity path it stands for, e.g. "tagName" to "tags.name".
     */
    public void registerFieldAliases(Class<?> entityClass, Map<String, String> aliases) {
        // Map.copyOf throws NullPointerException on a null key or path, so such a registration
        // fails and changes nothing.
        fieldAliases.merge(entityClass, Map.copyOf(aliases), (known, added) -> {
            Map<String, String> all = new HashMap<>(known);
            all.putAll(added);
            return Map.copyOf(all);
        });
    }

    /**
     * The page of matching entities, the number of all matching entities and the query's facets.
     */
    public <T> SearchResult<T> search(Class<T> entityClass, JsonQuery query) {
        List<T> results = find(entityClass, query);
        // With neither offset nor limit set, the page holds every match, so its size is the total
        // and the count query is skipped.
        boolean paged = positive(query.getOffset()) || positive(query.getLimit());
        long total = paged ? count(entityClass, query) : results.size();
        return new SearchResult<>(results, total, facets(entityClass, query, query.getFacetFields()));
    }

    /** The page of matching entities, sorted, with the query's fetch fields. */
    public <T> List<T> find(Class<T> entityClass, JsonQuery query) {
        CriteriaBuilder cb = entityManager.getCriteriaBuilder();
        CriteriaQuery<T> criteria = cb.createQuery(entityClass);
        Root<T> root = criteria.from(entityClass);
        boolean collectionFetched = false;
        // Each fetch path is followed from the root one name at a time, e.g. "hardwareState.disks"
        // fetches hardwareState, then its disks, with the same join type.
        for (Map.Entry<String, JoinType> fetchField : query.getFetchFields().entrySet()) {
            FetchParent<?, ?> parent = root;
            for (String name : fetchField.getKey().split("\\.")) {
                Fetch<?, ?> fetch = parent.fetch(name, fetchField.getValue());
                // A fetched collection repeats the root row once per element, so distinct is
                // needed to get each entity once.
                collectionFetched |= fetch.getAttribute().isCollection();
                parent = fetch;
            }
        }
        // The filter and the sort share one scope, so both resolve fields against the same root.
        FilterCompiler compiler = compiler(cb, entityClass);
        FilterCompiler.Scope scope = compiler.rootScope(criteria, root, false);
        criteria.select(root).where(compiler.compile(query.getFilter(), scope))
                .orderBy(compiler.orders(scope, query.getSort()));
        if (collectionFetched) {
            criteria.distinct(true);
        }
        TypedQuery<T> typedQuery = entityManager.createQuery(criteria);
        // A null, zero or negative offset or limit leaves that end of the page open.
        if (positive(query.getOffset())) {
            typedQuery.setFirstResult(query.getOffset());
        }
        if (positive(query.getLimit())) {
            typedQuery.setMaxResults(query.getLimit());
        }
        return typedQuery.getResultList();
    }

    /** The number of entities matching the query's filter. */
    public long count(Class<?> entityClass, JsonQuery query) {
        CriteriaBuilder cb = entityManager.getCriteriaBuilder();
        CriteriaQuery<Long> criteria = cb.createQuery(Long.class);
        Root<?> root = criteria.from(entityClass);
        FilterCompiler compiler = compiler(cb, entityClass);
        criteria.select(cb.count(root)).where(compiler.compile(query.getFilter(), compiler.rootScope(criteria, root, false)));
        return entityManager.createQuery(criteria).getSingleResult();
    }

    /**
     * For each facet key (a field or comma-joined fields), the number of entities matching the
     * query's filter per value. Entities without elements in a collection field count under null.
     * Keys with an unknown field are left out.
     */
    public List<FieldFacet> facets(Class<?> entityClass, JsonQuery query, Collection<String> facetKeys) {
        List<FieldFacet> facets = new ArrayList<>();
        // Null facet keys give an empty list, not an error.
        if (facetKeys == null) {
            return facets;
        }
        for (String facetKey : facetKeys) {
            try {
                facets.add(facet(entityClass, query.getFilter(), facetKey));
            } catch (IllegalArgumentException e) {
                log.warn("Facet {} of {} left out: {}", facetKey, entityClass.getSimpleName(), e.getMessage());
            }
        }
        return facets;
    }

    private FieldFacet facet(Class<?> entityClass, Filter filter, String facetKey) {
        CriteriaBuilder cb = entityManager.getCriteriaBuilder();
        CriteriaQuery<Tuple> criteria = cb.createTupleQuery();
        Root<?> root = criteria.from(entityClass);
        FilterCompiler compiler = compiler(cb, entityClass);
        FilterCompiler.Scope scope = compiler.rootScope(criteria, root, true);
        List<Expression<?>> fields = new ArrayList<>();
        // A key such as "status, type" groups by both fields, each trimmed and resolved through
        // the aliases.
        for (String field : facetKey.split(",")) {
            fields.add(compiler.expression(scope, compiler.relative(scope, compiler.resolve(field.trim()))));
        }
        List<Selection<?>> selections = new ArrayList<>(fields);
        // Counting distinct roots counts entities, so one entity with two matching collection
        // elements counts once in its group.
        selections.add(cb.countDistinct(root));
        criteria.multiselect(selections).where(compiler.compile(filter, scope)).groupBy(fields);

        // Groups keep the order the database returns them in.
        Map<Object, Long> values = new LinkedHashMap<>();
        for (Tuple tuple : entityManager.createQuery(criteria).getResultList()) {
            Object value;
            if (fields.size() == 1) {
                value = facetValue(tuple.get(0));
            } else {
                List<String> parts = new ArrayList<>();
                for (int i = 0; i < fields.size(); i++) {
                    // Several fields give one key of their values joined by commas. For example
                    // the row (ACTIVE, null, 5) gives "ACTIVE,null" with 5.
                    parts.add(String.valueOf(facetValue(tuple.get(i))));
                }
                value = String.join(",", parts);
            }
            // The count is the column after the grouped fields. Different groups can join to the
            // same key, e.g. a null and the text "null", so their counts are added.
            values.merge(value, tuple.get(fields.size(), Long.class), Long::sum);
        }
        return new FieldFacet(facetKey, values);
    }

    private static Object facetValue(Object value) {
        // Enum values are reported by constant name, so keys can be compared with the strings
        // clients send.
        return value instanceof Enum ? ((Enum<?>) value).name() : value;
    }

    /** The distinct values of a field (a collection field gives its elements' values) among the matching entities. */
    public <R> List<R> distinct(Class<?> entityClass, JsonQuery query, String field, Class<R> valueType) {
        CriteriaBuilder cb = entityManager.getCriteriaBuilder();
        CriteriaQuery<R> criteria = cb.createQuery(valueType);
        Root<?> root = criteria.from(entityClass);
        FilterCompiler compiler = compiler(cb, entityClass);
        FilterCompiler.Scope scope = compiler.rootScope(criteria, root, true);
        // This cast checks nothing. valueType must match the field's Java type.
        @SuppressWarnings("unchecked")
        Expression<R> x = (Expression<R>) compiler.expression(scope, compiler.relative(scope, compiler.resolve(field)));
        criteria.select(x).distinct(true).where(compiler.compile(query.getFilter(), scope));
        return entityManager.createQuery(criteria).getResultList();
    }

    private FilterCompiler compiler(CriteriaBuilder cb, Class<?> entityClass) {
        // A class without registered aliases uses the paths as written.
        return new FilterCompiler(cb, entityManager.getMetamodel(),
                fieldAliases.getOrDefault(entityClass, Collections.emptyMap()));
    }

    /**
     * Null, zero and negative all mean "not set".
     */
    private static boolean positive(Integer value) {
        return value != null && value > 0;
    }
}

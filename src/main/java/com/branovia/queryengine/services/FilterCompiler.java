/*
 * Turns JSON filters into Criteria predicates: compile parses each query string, object and
 * collect split every JSON object into logical sub-predicates and per-field Conditions, and
 * resolve, relative and firstCollection map each key to an attribute path and decide whether its
 * condition is built directly or grouped per collection into EXISTS sub-queries through
 * collection, element and subquery. direct and value then turn one condition into a comparison,
 * with the argument converted to the field's Java type. Scope holds the shared state: its joins
 * map keeps one join per dotted path, so compile and orders on the same Scope reuse the same
 * joins. A caller builds the scope with rootScope first and then passes it to compile and orders.
 */
package com.branovia.queryengine.services;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.persistence.criteria.AbstractQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.From;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;
import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.IdentifiableType;
import javax.persistence.metamodel.ManagedType;
import javax.persistence.metamodel.Metamodel;
import javax.persistence.metamodel.PluralAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.Type;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.branovia.queryengine.entities.Filter;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Compiles Mongo-style JSON filters and sorts into Criteria predicates and orders for one entity
 * class. Field names are dotted paths through the entity's attributes, after the registered field
 * aliases are applied. Singular associations are left-joined, so a missing association reads as
 * null. A condition on a path through a collection holds when some element satisfies it; the
 * positive conditions of one JSON object on the same collection must hold for the same element.
 */
final class FilterCompiler {

    private static final Logger log = LoggerFactory.getLogger(FilterCompiler.class);

    static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * LIKE escape character; escapeLike puts it before %, _ and itself in user text, so "50%" is
     * searched as "50!%".
     */
    private static final char LIKE_ESCAPE = '!';

    /**
     * NULL has no JSON operator: collect creates it for a field whose value is a literal null.
     */
    private enum Op {
        EQ, NE, IN, NIN, GT, GTE, LT, LTE, LIKE_NOCASE, NULL
    }

    /**
     * "$and" and "$or" are left out of this map because collect handles them apart; any other key
     * starting with "$" that is not listed here is rejected.
     */
    private static final Map<String, Op> OPERATORS = Map.of("$eq", Op.EQ, "$ne", Op.NE, "$in", Op.IN, "$nin",
            Op.NIN, "$gt", Op.GT, "$gte", Op.GTE, "$lt", Op.LT, "$lte", Op.LTE, "$like_nocase", Op.LIKE_NOCASE);

    private final CriteriaBuilder cb;

    private final Metamodel metamodel;

    /**
     * Maps a dotted key prefix to the attribute path that replaces it; resolve reads it.
     */
    private final Map<String, String> aliases;

    FilterCompiler(CriteriaBuilder cb, Metamodel metamodel, Map<String, String> aliases) {
        this.cb = cb;
        this.metamodel = metamodel;
        this.aliases = aliases;
    }

    /**
     * A FROM element of a query: the query's root or a collection element inside a sub-query, with
     * the path from the entity root it stands for and the joins made from it.
     */
    final class Scope {
        final AbstractQuery<?> query;
        final From<?, ?> from;
        final ManagedType<?> type;
        /**
         * The attribute path from the entity root to this FROM element; relative strips it from
         * resolved keys, so keys can always be written from the root.
         */
        final List<String> base;
        /**
         * True only for the scope made by rootScope; only there are collection paths sent into
         * sub-queries instead of being joined directly.
         */
        final boolean root;
        final boolean leftJoinCollections;
        /**
         * Joins made from this scope, keyed by dotted path, so two references to the same path
         * share one join and, within an element scope, the same element.
         */
        final Map<String, From<?, ?>> joins = new HashMap<>();

        Scope(AbstractQuery<?> query, From<?, ?> from, ManagedType<?> type, List<String> base, boolean root,
                boolean leftJoinCollections) {
            this.query = query;
            this.from = from;
            this.type = type;
            this.base = base;
            this.root = root;
            this.leftJoinCollections = leftJoinCollections;
        }
    }

    /** A condition on a field: the field key as written, its path after aliases, an operator and its argument. */
    private static final class Condition {
        final String key;
        final Op op;
        final JsonNode arg;
        /**
         * Set by object once aliases are applied; null until then.
         */
        List<String> path;

        Condition(String key, Op op, JsonNode arg) {
            this.key = key;
            this.op = op;
            this.arg = arg;
        }
    }

    /**
     * A scope on the query's root. With leftJoinCollections, collection paths in expressions are
     * left-joined (for facets and distinct values); filters always use sub-queries for them.
     */
    Scope rootScope(AbstractQuery<?> query, Root<?> root, boolean leftJoinCollections) {
        // An empty base means any resolved path passes relative unchanged.
        return new Scope(query, root, metamodel.managedType(root.getJavaType()), List.of(), true, leftJoinCollections);
    }

    /**
     * A null filter matches everything; otherwise the query and every sub-query are compiled
     * against the same scope and joined with AND, so they share its joins.
     */
    Predicate compile(Filter filter, Scope scope) {
        if (filter == null) {
            return cb.conjunction();
        }
        List<Predicate> predicates = new ArrayList<>();
        predicates.add(compile(filter.getQuery(), scope));
        for (String subQuery : filter.getSubQueries()) {
            predicates.add(compile(subQuery, scope));
        }
        return cb.and(predicates.toArray(new Predicate[0]));
    }

    private Predicate compile(String json, Scope scope) {
        // A blank query adds no restriction.
        if (json == null || json.isBlank()) {
            return cb.conjunction();
        }
        JsonNode node = parse(json);
        // The JSON literal null is also read as "no restriction".
        if (node.isNull()) {
            return cb.conjunction();
        }
        if (!node.isObject()) {
            throw new IllegalArgumentException("A filter must be a JSON object: " + json);
        }
        // An empty key prefix marks the top level of a filter, where "$and" and "$or" are allowed.
        return object(node, "", scope);
    }

    static JsonNode parse(String json) {
        try {
            return MAPPER.readTree(json);
        } catch (JsonProcessingException e) {
            // Wrapped in the same exception type as every other check on the filter, so a caller
            // can handle all of them in one place.
            throw new IllegalArgumentException("Invalid JSON query: " + json, e);
        }
    }

    /**
     * The entries of one JSON object, all of which must hold. Keys are prefixed with keyPrefix
     * (the collection key, inside a "$nin" object).
     */
    private Predicate object(JsonNode node, String keyPrefix, Scope scope) {
        List<Predicate> predicates = new ArrayList<>();
        List<Condition> conditions = new ArrayList<>();
        // Logical operators are allowed only when there is no key prefix, which is the case for
        // top-level objects and for the elements of "$and" and "$or".
        collect(node, keyPrefix, keyPrefix.isEmpty(), conditions, predicates, scope);

        Map<String, List<Condition>> groups = new LinkedHashMap<>();
        for (Condition condition : conditions) {
            // Example: on the root, {"tags.name":"a","tags.value":"b"} resolves both keys to paths
            // whose first collection is tags at index 0, so both land in the "tags" group and
            // become one EXISTS that must match the same element.
            condition.path = relative(scope, resolve(condition.key));
            // Inside an element's sub-query plural is always -1, so nested paths go straight to
            // direct, where expression joins any further collection.
            int plural = scope.root ? firstCollection(scope.type, condition.path) : -1;
            if (plural < 0) {
                predicates.add(direct(scope, condition.path, condition.op, condition.arg, condition.key));
            } else {
                // The group key is the dotted path up to and including the collection attribute;
                // the LinkedHashMap keeps groups in the order their first condition appeared.
                groups.computeIfAbsent(String.join(".", condition.path.subList(0, plural + 1)), k -> new ArrayList<>())
                        .add(condition);
            }
        }
        // The group key is split back into attribute names on its dots.
        groups.forEach((prefix, members) -> predicates.addAll(collection(scope, List.of(prefix.split("\\.")), members)));
        return and(predicates);
    }

    private void collect(JsonNode node, String prefix, boolean logicalAllowed, List<Condition> conditions,
            List<Predicate> predicates, Scope scope) {
        Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            String name = field.getKey();
            JsonNode value = field.getValue();
            if (name.startsWith("$")) {
                // Within a nested field object such as {"agent":{"$or":[...]}} logicalAllowed is
                // false, so a logical operator there fails.
                if (!logicalAllowed || !("$and".equals(name) || "$or".equals(name))) {
                    throw new IllegalArgumentException("Unsupported operator " + name + " in " + node);
                }
                predicates.add(logical(name, value, scope));
                continue;
            }
            // Nested field objects extend the key, e.g. {"agent":{"name":"x"}} gives the key
            // "agent.name".
            String key = prefix.isEmpty() ? name : prefix + "." + name;
            if (value.isNull()) {
                conditions.add(new Condition(key, Op.NULL, value));
            } else if (value.isValueNode()) {
                conditions.add(new Condition(key, Op.EQ, value));
            } else if (value.isObject()) {
                // An empty object such as {"status":{}} adds no condition.
                if (value.size() == 0) {
                    continue;
                }
                // The first key decides whether the object holds operators or sub-fields; the
                // check below rejects any later key of the other kind.
                boolean operators = value.fieldNames().next().startsWith("$");
                Iterator<Map.Entry<String, JsonNode>> entries = value.fields();
                while (entries.hasNext()) {
                    Map.Entry<String, JsonNode> entry = entries.next();
                    if (entry.getKey().startsWith("$") != operators) {
                        throw new IllegalArgumentException("Field " + key + " mixes operators and fields: " + value);
                    }
                    if (operators) {
                        Op op = OPERATORS.get(entry.getKey());
                        if (op == null) {
                            throw new IllegalArgumentException("Unsupported operator " + entry.getKey() + " on " + key);
                        }
                        // Every operator of an object becomes its own condition on the same key,
                        // e.g. {"$gte":1,"$lt":5} gives two conditions that must both hold.
                        conditions.add(new Condition(key, op, entry.getValue()));
                    }
                }
                if (!operators) {
                    collect(value, key, false, conditions, predicates, scope);
                }
            } else {
                // Arrays are accepted only as operator arguments, so {"status":["OK"]} fails here.
                throw new IllegalArgumentException("Unsupported value for " + key + ": " + value);
            }
        }
    }

    private Predicate logical(String operator, JsonNode value, Scope scope) {
        if (!value.isArray()) {
            throw new IllegalArgumentException(operator + " needs an array: " + value);
        }
        List<Predicate> predicates = new ArrayList<>();
        for (JsonNode element : value) {
            // A null element, as the client writes for an unknown facet label, adds nothing.
            if (element.isNull()) {
                continue;
            }
            if (!element.isObject()) {
                throw new IllegalArgumentException(operator + " needs objects: " + value);
            }
            predicates.add(object(element, "", scope));
        }
        if ("$or".equals(operator)) {
            // An "$or" with no usable elements is false, which is how JsonQuery.none's {"$or":[]}
            // matches nothing; an empty "$and" becomes true through and.
            return predicates.isEmpty() ? cb.disjunction() : cb.or(predicates.toArray(new Predicate[0]));
        }
        return and(predicates);
    }

    /**
     * Conditions on one collection of the root scope. The positive ones make one EXISTS on an
     * element (conditions that are all null tests mean no element has a value); each "$ne" or
     * "$nin" means no element has the value(s).
     */
    private List<Predicate> collection(Scope scope, List<String> prefix, List<Condition> members) {
        List<Predicate> predicates = new ArrayList<>();
        List<Condition> positives = new ArrayList<>();
        for (Condition member : members) {
            // Each negative condition gets its own sub-query: "$ne" becomes NOT EXISTS of an
            // element equal to the value, and "$nin" becomes NOT EXISTS of an element in the list.
            if (member.op == Op.NE || member.op == Op.NIN) {
                Scope element = element(scope, prefix);
                // For "$nin" with an object, e.g. {"tags":{"$nin":{"name":"a"}}}, the object is
                // compiled in the element scope with the prefix "tags", so "name" becomes
                // "tags.name" and relative turns it back into ["name"].
                Predicate match = member.op == Op.NIN && member.arg.isObject()
                        ? object(member.arg, member.key, element)
                        : direct(element, rest(member, prefix), member.op == Op.NE ? Op.EQ : Op.IN, member.arg,
                                member.key);
                predicates.add(cb.not(cb.exists(subquery(element, match))));
            } else {
                positives.add(member);
            }
        }
        if (!positives.isEmpty()) {
            Scope element = element(scope, prefix);
            // When every positive condition tests for null, e.g. {"tags.name":null}, the entity
            // matches when no element has a non-null value in any of the tested fields, which
            // includes entities with no elements at all.
            boolean onlyNulls = positives.stream().allMatch(member -> member.op == Op.NULL);
            List<Predicate> matches = new ArrayList<>();
            for (Condition member : positives) {
                List<String> path = rest(member, prefix);
                matches.add(onlyNulls ? cb.isNotNull(expression(element, path))
                        : direct(element, path, member.op, member.arg, member.key));
            }
            if (onlyNulls) {
                predicates.add(cb.not(cb.exists(subquery(element, cb.or(matches.toArray(new Predicate[0]))))));
            } else {
                // Mixed positive conditions, e.g. {"tags.name":"a","tags.value":null}, require a
                // single element with name "a" and a null value.
                predicates.add(cb.exists(subquery(element, and(matches))));
            }
        }
        return predicates;
    }

    private List<String> rest(Condition condition, List<String> prefix) {
        // The part of the path after the collection prefix, as seen from the element scope.
        return condition.path.subList(prefix.size(), condition.path.size());
    }

    /** A sub-query correlated with the root scope, joined to the elements of the collection at prefix. */
    private Scope element(Scope scope, List<String> prefix) {
        // Each call makes a new sub-query, so each EXISTS has its own element.
        Subquery<Integer> subquery = scope.query.subquery(Integer.class);
        // Correlating with the outer root makes the sub-query range over the elements of the outer
        // row only.
        Root<?> correlated = subquery.correlate((Root<?>) scope.from);
        Scope outer = new Scope(subquery, correlated, scope.type, List.of(), false, false);
        // The collection step is joined (inner, since leftJoinCollections is false), so this path
        // ends in a From that the element scope can start from.
        From<?, ?> element = (From<?, ?>) expression(outer, prefix);
        // The element scope's base is the outer base plus the prefix, so keys written from the
        // root still pass relative there.
        List<String> base = new ArrayList<>(scope.base);
        base.addAll(prefix);
        return new Scope(subquery, element, elementType(scope.type, prefix), base, false, false);
    }

    private Subquery<Integer> subquery(Scope element, Predicate where) {
        @SuppressWarnings("unchecked")
        Subquery<Integer> subquery = (Subquery<Integer>) element.query;
        // Only whether a row exists matters, so the sub-query selects the constant 1.
        return subquery.select(cb.literal(1)).where(where);
    }

    /** A condition on a path without collections, or inside a collection element's scope. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private Predicate direct(Scope scope, List<String> path, Op op, JsonNode arg, String key) {
        // An object argument for "$nin" is handled only by collection; reaching here means the key
        // has no collection on its path.
        if (op == Op.NIN && arg.isObject()) {
            throw new IllegalArgumentException("$nin with an object needs a collection field: " + key);
        }
        Expression x = expression(scope, path);
        Class<?> type = x.getJavaType();
        switch (op) {
        case NULL:
            return cb.isNull(x);
        case EQ:
            // A null argument becomes IS NULL, because in SQL = NULL is never true.
            return arg.isNull() ? cb.isNull(x) : cb.equal(x, value(arg, type, key));
        case NE:
            // "$ne" also matches rows whose field is null, since SQL's <> is never true against
            // null; e.g. {"status":{"$ne":"OK"}} keeps rows with no status.
            return arg.isNull() ? cb.isNotNull(x) : cb.or(cb.notEqual(x, value(arg, type, key)), cb.isNull(x));
        case IN:
        case NIN: {
            if (!arg.isArray()) {
                throw new IllegalArgumentException("$in and $nin need an array on " + key + ": " + arg);
            }
            List<Object> values = new ArrayList<>();
            // A null element of the list is handled with IS NULL or IS NOT NULL, since SQL IN
            // never matches a null value.
            boolean withNull = false;
            for (JsonNode element : arg) {
                if (element.isNull()) {
                    withNull = true;
                } else {
                    values.add(value(element, type, key));
                }
            }
            if (op == Op.IN) {
                // An empty "$in" list is false rather than an empty IN list.
                Predicate in = values.isEmpty() ? cb.disjunction() : x.in(values);
                return withNull ? cb.or(in, cb.isNull(x)) : in;
            }
            Predicate notIn = values.isEmpty() ? cb.conjunction() : cb.not(x.in(values));
            // {"$nin":["A"]} gives NOT IN ('A') OR IS NULL, while {"$nin":["A",null]} gives NOT IN
            // ('A') AND IS NOT NULL; an empty list matches everything.
            return withNull ? cb.and(notIn, cb.isNotNull(x)) : cb.or(notIn, cb.isNull(x));
        }
        case GT:
            // A null argument fails here, because comparable rejects any value that is not
            // Comparable, and null is not.
            return cb.greaterThan(x, (Comparable) comparable(arg, type, key));
        case GTE:
            return cb.greaterThanOrEqualTo(x, (Comparable) comparable(arg, type, key));
        case LT:
            return cb.lessThan(x, (Comparable) comparable(arg, type, key));
        case LTE:
            return cb.lessThanOrEqualTo(x, (Comparable) comparable(arg, type, key));
        case LIKE_NOCASE: {
            // Fields that are not strings are cast to text, so a number or enum can also be
            // searched; both sides are lower-cased and the text is wrapped in % for a contains
            // match, e.g. "Web" becomes "%web%".
            Expression<String> text = String.class.equals(type) ? x : x.as(String.class);
            return cb.like(cb.lower(text), "%" + escapeLike(arg.asText().toLowerCase(Locale.ROOT)) + "%", LIKE_ESCAPE);
        }
        default:
            throw new IllegalStateException(op.name());
        }
    }

    private Object comparable(JsonNode arg, Class<?> type, String key) {
        Object value = value(arg, type, key);
        if (!(value instanceof Comparable)) {
            throw new IllegalArgumentException("Field " + key + " cannot be compared with " + arg);
        }
        return value;
    }

    private static String escapeLike(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '%' || c == '_' || c == LIKE_ESCAPE) {
                sb.append(LIKE_ESCAPE);
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /** Converts a JSON value to the field's type; dates are given in epoch milliseconds. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object value(JsonNode node, Class<?> type, String key) {
        if (node.isNull()) {
            // Callers that allow null handle it themselves with IS NULL tests before they get
            // here.
            return null;
        }
        if (!node.isValueNode()) {
            throw new IllegalArgumentException("Field " + key + " cannot be compared with " + node);
        }
        String text = node.asText();
        if (type.isEnum()) {
            // An unknown constant name makes Enum.valueOf throw IllegalArgumentException.
            return Enum.valueOf((Class) type, text);
        }
        if (type == String.class) {
            return text;
        }
        if (type == Boolean.class || type == boolean.class) {
            // Only a JSON boolean or the exact strings "true" and "false" are accepted; "TRUE"
            // fails.
            if (node.isBoolean() || "true".equals(text) || "false".equals(text)) {
                return Boolean.valueOf(text);
            }
            throw new IllegalArgumentException("Field " + key + " needs true or false: " + node);
        }
        if (type == UUID.class) {
            return UUID.fromString(text);
        }
        // JSON numbers are taken exactly and strings are parsed after trimming; a string that is
        // not a number throws NumberFormatException, a subclass of IllegalArgumentException, and a
        // fraction is truncated for integer types, e.g. 2.9 becomes 2 for a Long field.
        BigDecimal number = node.isNumber() ? node.decimalValue() : new BigDecimal(text.trim());
        if (type == Long.class || type == long.class) {
            return number.longValue();
        }
        if (type == Integer.class || type == int.class) {
            return number.intValue();
        }
        if (type == Short.class || type == short.class) {
            return number.shortValue();
        }
        if (type == Double.class || type == double.class) {
            return number.doubleValue();
        }
        if (type == Float.class || type == float.class) {
            return number.floatValue();
        }
        if (type == BigDecimal.class) {
            return number;
        }
        // Checked before the Date test below, because Timestamp is a subclass of Date and needs
        // its own type.
        if (type == Timestamp.class) {
            return new Timestamp(number.longValue());
        }
        if (Date.class.isAssignableFrom(type)) {
            return new Date(number.longValue());
        }
        if (type == Instant.class) {
            return Instant.ofEpochMilli(number.longValue());
        }
        if (type == LocalDateTime.class) {
            // Epoch milliseconds are read in the JVM's default time zone.
            return LocalDateTime.ofInstant(Instant.ofEpochMilli(number.longValue()), ZoneId.systemDefault());
        }
        throw new IllegalArgumentException("Field " + key + " of type " + type.getSimpleName() + " cannot be compared with " + node);
    }

    /**
     * The orders of a JSON sort such as {"name":"ASCENDING","agentName,agentVersion":"DESCENDING"}
     * (a key may join several fields with commas), then the entity's id so that pages are stable.
     * Fields that are unknown or lie in a collection are left out.
     */
    List<Order> orders(Scope scope, String sortJson) {
        // A sort that is blank, null or not a JSON object adds no field orders, only the id order
        // at the end.
        List<Order> orders = new ArrayList<>();
        JsonNode sort = sortJson == null || sortJson.isBlank() ? null : parse(sortJson);
        if (sort != null && sort.isObject()) {
            Iterator<Map.Entry<String, JsonNode>> fields = sort.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                JsonNode direction = field.getValue();
                // A number below 0, such as -1, or text starting with "DESC" in any case means
                // descending; anything else sorts ascending.
                boolean descending = direction.isNumber() ? direction.asInt() < 0
                        : direction.asText().toUpperCase(Locale.ROOT).startsWith("DESC");
                // Every field of a comma-joined key gets the same direction, in the order written.
                for (String key : field.getKey().split(",")) {
                    try {
                        List<String> path = relative(scope, resolve(key.trim()));
                        // Filters reach collections only through sub-queries, so there is no
                        // single value per entity to sort by.
                        if (firstCollection(scope.type, path) >= 0) {
                            log.debug("Sort by {} left out: it lies in a collection", key);
                            continue;
                        }
                        // Goes through the scope's joins, so a path the filter already joined is
                        // reused.
                        Expression<?> x = expression(scope, path);
                        orders.add(descending ? cb.desc(x) : cb.asc(x));
                    } catch (IllegalArgumentException e) {
                        // An unknown field skips only that sort field instead of failing the whole
                        // query.
                        log.warn("Sort by {} left out: {}", key, e.getMessage());
                    }
                }
            }
        }
        // The id is added last as a tie-breaker only when the type has a single id attribute; for
        // other types the order stays as built.
        if (scope.type instanceof IdentifiableType && ((IdentifiableType<?>) scope.type).hasSingleIdAttribute()) {
            IdentifiableType<?> type = (IdentifiableType<?>) scope.type;
            orders.add(cb.asc(scope.from.get(type.getId(type.getIdType().getJavaType()).getName())));
        }
        return orders;
    }

    /** The path of a field key after the field aliases: the longest aliased prefix is replaced. */
    List<String> resolve(String key) {
        // Example: with an alias "a.b" for "p", the key "a.b.c" first tries "a.b.c", then "a.b",
        // which matches and gives "p.c"; trying from the whole key down is what makes the longest
        // prefix win.
        String resolved = key;
        String prefix = key;
        while (true) {
            String alias = aliases.get(prefix);
            if (alias != null) {
                resolved = alias + key.substring(prefix.length());
                break;
            }
            int dot = prefix.lastIndexOf('.');
            if (dot < 0) {
                break;
            }
            prefix = prefix.substring(0, dot);
        }
        return Arrays.asList(resolved.split("\\."));
    }

    List<String> relative(Scope scope, List<String> path) {
        // Example: with base ["tags"], the path ["tags","name"] becomes ["name"]; a path outside
        // the base, such as ["agent","name"], fails.
        if (path.size() < scope.base.size() || !path.subList(0, scope.base.size()).equals(scope.base)) {
            throw new IllegalArgumentException("Field " + String.join(".", path) + " is not inside " + String.join(".", scope.base));
        }
        return path.subList(scope.base.size(), path.size());
    }

    /** The index of the first collection along the path, or -1; fails on an unknown field. */
    int firstCollection(ManagedType<?> type, List<String> path) {
        // Example: "tags.name" gives 0 when tags is a collection, and "agent.name" gives -1 when
        // agent is a singular association.
        ManagedType<?> current = type;
        for (int i = 0; i < path.size(); i++) {
            Attribute<?, ?> attribute = attribute(current, path, i);
            if (attribute.isCollection()) {
                return i;
            }
            current = managedType(attribute);
        }
        return -1;
    }

    private ManagedType<?> elementType(ManagedType<?> type, List<String> path) {
        ManagedType<?> current = type;
        for (int i = 0; i < path.size(); i++) {
            current = managedType(attribute(current, path, i));
        }
        return current;
    }

    private Attribute<?, ?> attribute(ManagedType<?> type, List<String> path, int index) {
        // A null type means the previous step was a basic value, so the path goes on past a field
        // that has none below it.
        if (type == null) {
            throw new IllegalArgumentException("Unsupported search field: " + String.join(".", path) + ": "
                    + path.get(index - 1) + " has no fields");
        }
        try {
            return type.getAttribute(path.get(index));
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Unsupported search field: " + String.join(".", path) + " of "
                    + type.getJavaType().getSimpleName());
        }
    }

    private static ManagedType<?> managedType(Attribute<?, ?> attribute) {
        // For a collection the element type is used; a basic element or value gives null, which
        // ends the walk at the next step.
        Type<?> type = attribute.isCollection() ? ((PluralAttribute<?, ?, ?>) attribute).getElementType()
                : ((SingularAttribute<?, ?>) attribute).getType();
        return type instanceof ManagedType ? (ManagedType<?>) type : null;
    }

    /**
     * The expression for a path from the scope. Associations are joined once per path: singular ones
     * left, collections inner (left in a scope for facets).
     */
    Expression<?> expression(Scope scope, List<String> path) {
        Path<?> current = scope.from;
        ManagedType<?> type = scope.type;
        for (int i = 0; i < path.size(); i++) {
            Attribute<?, ?> attribute = attribute(type, path, i);
            String name = path.get(i);
            // Only a From can be joined; after a step that yields a plain Path, such as an
            // embeddable, later steps are navigated with get.
            if ((attribute.isAssociation() || attribute.isCollection()) && current instanceof From) {
                From<?, ?> from = (From<?, ?>) current;
                // Singular associations are left-joined so a missing associate reads as null
                // instead of dropping the row; collections are inner-joined in filter scopes,
                // where an element has to exist.
                JoinType joinType = attribute.isCollection() && !scope.leftJoinCollections ? JoinType.INNER : JoinType.LEFT;
                // Keyed by the dotted prefix up to this step, so the same path in one scope is
                // joined only once.
                current = scope.joins.computeIfAbsent(String.join(".", path.subList(0, i + 1)),
                        k -> (Join<?, ?>) from.join(name, joinType));
            } else {
                current = current.get(name);
            }
            type = managedType(attribute);
        }
        return current;
    }

    private Predicate and(List<Predicate> predicates) {
        // A single predicate is returned as it is, and an empty list gives true.
        if (predicates.size() == 1) {
            return predicates.get(0);
        }
        return predicates.isEmpty() ? cb.conjunction() : cb.and(predicates.toArray(new Predicate[0]));
    }
}

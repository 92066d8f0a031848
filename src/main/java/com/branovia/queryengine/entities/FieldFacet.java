package com.branovia.queryengine.entities;

import java.util.Map;

/**
 * The number of entities per value of a field. The name is the facet key as requested (a field, or
 * comma-joined fields such as "agentName,agentVersion"). For one field the value is the field's
 * value (enums by name, null for a missing value); for several fields it is their values joined by
 * commas, with "null" for a missing one, e.g. "BRANOVIA,web".
 */
public class FieldFacet {

    private final String name;

    /**
     * Keyed by Object because a single-field key can be null or an enum. The map is kept as given,
     * not copied.
     */
    private final Map<Object, Long> values;

    public FieldFacet(String name, Map<Object, Long> values) {
        this.name = name;
        this.values = values;
    }

    public String getName() {
        return name;
    }

    public Map<Object, Long> getValues() {
        return values;
    }
}

/*
 * Embeddable key/value pair that maps to the columns propertykey and propertyvalue of whichever
 * table embeds it.
 */
package com.branovia.management.agents.discovery.entities;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * A property observed for a native agent: its key and value.
 */
@Embeddable
public class ObservedProperty {

    @Column(name = "propertykey")
    private String key;

    @Column(name = "propertyvalue", length = 4000)
    private String value;

    /**
     * JPA creates instances through this constructor and then fills the fields.
     */
    public ObservedProperty() {
    }

    public ObservedProperty(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}

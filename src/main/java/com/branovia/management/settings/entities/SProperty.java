/*
 * JPA entity for one row of s_property, mapping a unique setting key to a nullable string value.
 * The key has no setter, so once a row is built only its value can change.
 */
package com.branovia.management.settings.entities;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * One system setting as a key/value row; the key is the name of a
 * {@link com.branovia.model.shared.SettingsKeys} constant.
 */
@Entity
@Table(name = "s_property")
public class SProperty {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Unique and not null in the schema, so a second row for the same key is rejected by the
     * database on insert.
     */
    @Column(name = "property_key", nullable = false, unique = true)
    private String key;

    /**
     * Nullable column; SettingsService.getSProperties reads a null value as an empty string.
     */
    @Column(name = "property_value")
    private String value;

    /**
     * The no-argument constructor is required by JPA.
     */
    public SProperty() {
    }

    public SProperty(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}

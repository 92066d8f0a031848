/*
 * JPA entity for one key/value property of a management package, with a free-text type and a
 * custom flag. The owning package and the list position are held in the agentpackage_id and
 * propertyorder columns, which AgentPackage's property list manages, so this class has no field
 * for either.
 */
package com.branovia.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * One property of a management package. The type names the kind of value (TEXT, PASSWORD,
 * ENCRYPTED_PASSWORD ...); password values are stored encrypted.
 */
@Entity
@Table(name = "agentpackageproperty")
public class AgentPackageProperty {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The column names differ from the field names: propertykey and propertyvalue rather than key
     * and value.
     */
    @Column(name = "propertykey")
    private String key;

    @Column(name = "propertyvalue")
    private String value;

    /**
     * A plain string rather than an enum, so nothing here limits it to known kinds.
     */
    private String type;

    /**
     * A Boolean rather than a boolean, so it can be null as well as true or false, and callers
     * testing it must handle null.
     */
    private Boolean custom;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Boolean getCustom() {
        return custom;
    }

    public void setCustom(Boolean custom) {
        this.custom = custom;
    }
}

package com.branovia.vmanage.server.client.model.commons;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.branovia.model.shared.VariableOsType;
import com.branovia.vmanage.server.client.model.CCustomConfig.CVariableType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A property of a management package: its value, and, for the properties that come from the
 * tool's configuration variables (custom properties), how to show and check it.
 */
public class CProperty implements Serializable, IsSerializable, IsUiRepresented {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String value;
    private boolean custom;
    private CVariableType type;
    private String label;
    private String description;
    private boolean required;
    private List<VariableOsType> osTypes;

    public CProperty() {
    }

    /**
     * Leaves id, label, description and osTypes null and required false.
     */
    public CProperty(String value, boolean custom, CVariableType type) {
        this.value = value;
        this.custom = custom;
        this.type = type;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isCustom() {
        return custom;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    public CVariableType getType() {
        return type;
    }

    public void setType(CVariableType type) {
        this.type = type;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    /**
     * The platforms the property applies to; null when it was not given.
     */
    public List<VariableOsType> getOsTypes() {
        // Returns the stored list itself, so changes made by the caller alter this property.
        return osTypes;
    }

    public void setOsTypes(List<VariableOsType> osTypes) {
        this.osTypes = osTypes;
    }

    /**
     * A property without platforms belongs to none.
     */
    public boolean belongsToOsType(VariableOsType osType) {
        // The check uses contains, so the order of the list and any duplicates in it do not
        // matter.
        return osTypes != null && osTypes.contains(osType);
    }

    /**
     * A copy with the same values and its own list of platforms.
     */
    public CProperty duplicate() {
        // The constructor sets value, custom and type, and the rest is copied below. A new field
        // needs its own line here, or copies lose it.
        CProperty copy = new CProperty(value, custom, type);
        copy.id = id;
        copy.label = label;
        copy.description = description;
        copy.required = required;
        // Null stays null rather than becoming an empty list. The platform values themselves are
        // shared.
        copy.osTypes = osTypes == null ? null : new ArrayList<VariableOsType>(osTypes);
        return copy;
    }
}

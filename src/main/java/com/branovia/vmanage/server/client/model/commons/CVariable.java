package com.branovia.vmanage.server.client.model.commons;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.branovia.model.shared.VariableOsType;
import com.branovia.vmanage.server.client.model.CCustomConfig.CVariableType;

import java.io.Serializable;
import java.util.List;

/**
 * A configuration variable a tool (or a backend plugin) declares: its id, how it is shown and
 * checked, its default value, and the platforms it applies to.
 */
public class CVariable implements Serializable, IsSerializable, IsUiRepresented {

    private static final long serialVersionUID = 1L;

    /**
     * A string id, unlike CProperty, whose id is a Long.
     */
    private String id;
    private String title;
    private String help;
    private String defaultValue;
    private boolean required;
    private CVariableType type;
    /**
     * Null when not given; nothing here turns it into an empty list.
     */
    private List<VariableOsType> osTypes;
    /**
     * Boxed, so it is null until a position is set, even though setPosition takes a plain int.
     */
    private Integer position;

    public CVariable() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHelp() {
        return help;
    }

    public void setHelp(String help) {
        this.help = help;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public boolean isRequired() {
        return required;
    }

    /**
     * A null flag counts as not required.
     */
    public void setRequired(Boolean required) {
        this.required = required != null && required;
    }

    public CVariableType getType() {
        return type;
    }

    public void setType(CVariableType type) {
        this.type = type;
    }

    public List<VariableOsType> getOsTypes() {
        return osTypes;
    }

    public void setOsTypes(List<VariableOsType> osTypes) {
        this.osTypes = osTypes;
    }

    /**
     * The order in which the tool declares the variable.
     */
    public Integer getPosition() {
        return position;
    }

    /**
     * Takes an int, so a position cannot be set back to null once it has been given.
     */
    public void setPosition(int position) {
        this.position = position;
    }
}

package com.branovia.packaging;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One variable of a configuration: its id, what the user is shown (title, help), its type, its
 * default value and whether a value is required.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Variable {

    private String id;

    private String title;

    private String help;

    /**
     * The JSON gives the type by its constant name, e.g. "NUMBER".
     */
    private VariableType type;

    /**
     * Boxed, so a missing "required" stays null, which is not the same as false.
     */
    private Boolean required;

    /**
     * Kept as text whatever the type, e.g. "8080" for a NUMBER variable.
     */
    private String defaultValue;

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

    public VariableType getType() {
        return type;
    }

    public void setType(VariableType type) {
        this.type = type;
    }

    public Boolean getRequired() {
        return required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}

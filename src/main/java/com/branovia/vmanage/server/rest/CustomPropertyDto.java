package com.branovia.vmanage.server.rest;

/**
 * A custom property of a server: a key and its value.
 */
public class CustomPropertyDto {

    private String key;

    private String value;

    /**
     * The no-argument constructor and the setters let JSON mapping build the object from a
     * request.
     */
    public CustomPropertyDto() {
    }

    public CustomPropertyDto(String key, String value) {
        this.key = key;
        this.value = value;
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
}

package com.branovia.packaging;

/**
 * The kind of value a configuration variable takes.
 */
public enum VariableType {
    /**
     * JSON names these values by constant, so renaming one changes the format that is read.
     */
    IP_ADDRESS,
    NUMBER,
    PASSWORD,
    ENCRYPTED_PASSWORD,
    STRING,
    TEXT,
    ARRAY_TEXT,
    BOOLEAN,
    URL
}

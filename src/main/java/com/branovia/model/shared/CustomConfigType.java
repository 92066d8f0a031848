/*
 * Lists the two kinds of custom configuration: properties or files.
 */
package com.branovia.model.shared;

public enum CustomConfigType {
    PROPERTIES,
    FILES
}

/*
 * Enum with a single constant and no fields or methods.
 */
package com.branovia.model.shared;

public enum TagSource {
    BRANOVIA
}

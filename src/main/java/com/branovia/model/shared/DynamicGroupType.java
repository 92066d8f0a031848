/*
 * Lists dynamic group scopes; the constants are lower-case names.
 */
package com.branovia.model.shared;

public enum DynamicGroupType {
    globalGroup,
    privateGroup
}

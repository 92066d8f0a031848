package com.branovia.model;

/**
 * Who may use stored credentials: only the user who made them, or everyone.
 */
public enum AccountScope {
    PERSONAL,
    PUBLIC
}

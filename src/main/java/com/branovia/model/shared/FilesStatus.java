/*
 * Three loading states: none started, in progress, and done.
 */
package com.branovia.model.shared;

public enum FilesStatus {
    NONE,
    LOADING,
    LOADED
}

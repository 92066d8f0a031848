/*
 * Two-value enum, installed or not installed, with no attached data.
 */
package com.branovia.model.shared;

public enum VLinkStatus {
    INSTALLED,
    NOT_INSTALLED
}

/*
 * Amazon tag import choice; the converter maps entity constants here by name.
 */
package com.branovia.management.discovery.gwt.entities;

public enum CTagsImportStrategy {
    ALL, NONE, SPECIFIC
}

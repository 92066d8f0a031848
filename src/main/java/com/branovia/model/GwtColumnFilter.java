package com.branovia.model;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * One column filter of a smart group: the column of the servers table and the filter value as
 * JSON (an array of values, or a single string for free-text filtering).
 */
@Entity
@Table(name = "gwtcolumnfilter")
public class GwtColumnFilter {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Required: a filter with no saved filter fails on persist.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "savedfilter_id", nullable = false)
    private SavedFilter savedFilter;

    /**
     * May be null; nothing here requires a column.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "columnconfiguration_id")
    private ColumnConfiguration column;

    /**
     * Kept as raw JSON text and not parsed or checked here.
     */
    private String filterValueAsJson;

    /**
     * No-argument constructor for JPA. There are no setters, so a filter's values are fixed once
     * built.
     */
    public GwtColumnFilter() {
    }

    public GwtColumnFilter(SavedFilter savedFilter, ColumnConfiguration column, String filterValueAsJson) {
        this.savedFilter = savedFilter;
        this.column = column;
        this.filterValueAsJson = filterValueAsJson;
    }

    public Long getId() {
        return id;
    }

    public SavedFilter getSavedFilter() {
        return savedFilter;
    }

    public ColumnConfiguration getColumn() {
        return column;
    }

    public String getFilterValueAsJson() {
        return filterValueAsJson;
    }
}

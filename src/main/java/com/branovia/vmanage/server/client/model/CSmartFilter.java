package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * One column filter of a smart group: a filter text or a list of selected values.
 */
public class CSmartFilter implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String columnKey;
    private String filterString;
    private String[] filterValues;

    public CSmartFilter() {
    }

    public String getColumnKey() {
        return columnKey;
    }

    public void setColumnKey(String columnKey) {
        this.columnKey = columnKey;
    }

    public String getFilterString() {
        return filterString;
    }

    public void setFilterString(String filterString) {
        this.filterString = filterString;
    }

    public String[] getFilterValues() {
        return filterValues;
    }

    public void setFilterValues(String[] filterValues) {
        this.filterValues = filterValues;
    }

    /**
     * The filter as shown to the user: the filter text when there is one, otherwise the selected
     * values joined by ", ".
     */
    public String getValueToPrint(String columnKey) {
        // An empty filter text counts as none, so the selected values are used instead.
        if (filterString != null && !filterString.isEmpty()) {
            return filterString;
        }
        // With no text and no values the result is "", never null. For example, values {"a", "b"}
        // give "a, b".
        StringBuilder result = new StringBuilder();
        if (filterValues != null) {
            for (String value : filterValues) {
                if (result.length() > 0) {
                    result.append(", ");
                }
                result.append(value);
            }
        }
        return result.toString();
    }
}

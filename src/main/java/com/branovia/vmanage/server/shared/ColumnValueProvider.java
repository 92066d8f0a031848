package com.branovia.vmanage.server.shared;

/**
 * A row object that gives the text of its table columns by column key.
 */
public interface ColumnValueProvider {

    /**
     * The text shown in the column.
     */
    String getColumnValue(String columnKey);

    /**
     * The tooltip shown for the column.
     */
    String getColumnToolTip(String columnKey);

    /**
     * The separate values of a column that holds several, used for filtering.
     */
    String[] getColumnValues(String columnKey);
}

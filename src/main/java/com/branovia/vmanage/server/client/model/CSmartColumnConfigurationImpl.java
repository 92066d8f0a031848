/*
 * Defines table columns whose cell text is read from each row by calling getColumnValue with the
 * column's key, so one class serves any column a row can answer for. getValueProvider gives the
 * table a function that maps a null row to null, while getStringValue calls the row directly.
 * duplicate rebuilds the column through the full constructor, then copySettingsTo adds width and
 * changeability; the tooltip subclass reuses that second step.
 */
package com.branovia.vmanage.server.client.model;

import com.google.common.base.Function;
import com.branovia.vmanage.server.shared.ColumnValueProvider;

import javax.annotation.Nullable;

/**
 * Column whose cell text comes from the row itself, looked up by the column's key.
 */
public class CSmartColumnConfigurationImpl<T extends ColumnValueProvider> extends CColumnConfiguration<T> {

    public CSmartColumnConfigurationImpl(String key, String label, Boolean defaultState, int defaultPosition, int defaultWidth) {
        super(key, label, defaultState, defaultPosition, defaultWidth);
    }

    protected CSmartColumnConfigurationImpl(String key, String label, Boolean state, Boolean defaultState, int position,
            int defaultPosition, Boolean sorting, int defaultWidth) {
        super(key, label, state, defaultState, position, defaultPosition, sorting, defaultWidth);
    }

    @Override
    public Function<T, String> getValueProvider() {
        return new Function<T, String>() {

            @Override
            public String apply(@Nullable T object) {
                // getKey() is called on every apply rather than captured when the function is
                // made.
                return object == null ? null : object.getColumnValue(getKey());
            }
        };
    }

    @Override
    public String getStringValue(T object) {
        // Unlike the provider function, this has no null guard, so a null row throws
        // NullPointerException.
        return object.getColumnValue(getKey());
    }

    @Override
    public boolean hasStringValue() {
        return true;
    }

    /**
     * The copy keeps key, label, visibility, position, sorting, widths and changeability.
     */
    @Override
    public CColumnConfiguration<T> duplicate() {
        CColumnConfiguration<T> duplicate = new CSmartColumnConfigurationImpl<T>(getKey(), getLabel(), getState(),
                getDefaultState(), getPosition(), getDefaultPosition(), getSorting(), getDefaultWidth());
        copySettingsTo(duplicate);
        return duplicate;
    }

    /**
     * Width and changeability are set after construction because neither constructor takes them;
     * only the default width is a constructor argument.
     */
    protected void copySettingsTo(CColumnConfiguration<T> duplicate) {
        duplicate.setWidth(getWidth());
        duplicate.setChangeable(isChangeable());
    }
}

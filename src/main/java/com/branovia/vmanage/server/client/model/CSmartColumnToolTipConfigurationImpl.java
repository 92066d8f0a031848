/*
 * Adds hover text to the key-driven column: the tooltip function asks each row for
 * getColumnToolTip with the column's key and gives null for a null row, while cell text is
 * inherited unchanged. duplicate is overridden so that the copy keeps this type, and it still goes
 * through the parent's copySettingsTo for width and changeability.
 */
package com.branovia.vmanage.server.client.model;

import com.google.common.base.Function;
import com.branovia.vmanage.server.shared.ColumnValueProvider;

import javax.annotation.Nullable;

/**
 * Column whose cell text and hover text both come from the row, looked up by the column's key.
 */
public class CSmartColumnToolTipConfigurationImpl<T extends ColumnValueProvider> extends CSmartColumnConfigurationImpl<T> {

    public CSmartColumnToolTipConfigurationImpl(String key, String label, Boolean defaultState, int defaultPosition, int defaultWidth) {
        super(key, label, defaultState, defaultPosition, defaultWidth);
    }

    protected CSmartColumnToolTipConfigurationImpl(String key, String label, Boolean state, Boolean defaultState, int position,
            int defaultPosition, Boolean sorting, int defaultWidth) {
        super(key, label, state, defaultState, position, defaultPosition, sorting, defaultWidth);
    }

    @Override
    public Function<T, String> getToolTipProvider() {
        return new Function<T, String>() {

            @Override
            public String apply(@Nullable T object) {
                return object == null ? null : object.getColumnToolTip(getKey());
            }
        };
    }

    @Override
    public CColumnConfiguration<T> duplicate() {
        // Without this override the inherited duplicate would build a plain
        // CSmartColumnConfigurationImpl and the copy would lose its tooltip provider.
        CColumnConfiguration<T> duplicate = new CSmartColumnToolTipConfigurationImpl<T>(getKey(), getLabel(), getState(),
                getDefaultState(), getPosition(), getDefaultPosition(), getSorting(), getDefaultWidth());
        copySettingsTo(duplicate);
        return duplicate;
    }
}

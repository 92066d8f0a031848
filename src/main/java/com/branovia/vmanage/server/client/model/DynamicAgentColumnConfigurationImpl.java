package com.branovia.vmanage.server.client.model;

import com.branovia.vmanage.server.shared.ColumnValueProvider;

/**
 * Column of one agent (or native agent) in the servers table. Such columns are added for the
 * agents found on the servers, so they are dynamic.
 */
public class DynamicAgentColumnConfigurationImpl<T extends ColumnValueProvider> extends InclusionSmartColumnConfigurationImpl<T> {

    public DynamicAgentColumnConfigurationImpl(String key, String label, String labelImageHtml, Boolean defaultState,
            int defaultPosition, int defaultWidth, int minWidth, boolean autoExpandable) {
        super(key, label, labelImageHtml, defaultState, defaultPosition, defaultWidth, minWidth, autoExpandable);
    }

    @Override
    public boolean isDynamicColumn() {
        return true;
    }

    /**
     * The copy keeps key, label and header image, visibility, position, widths and changeability.
     */
    @Override
    public CColumnConfiguration<T> duplicate() {
        // The constructor only sets the defaults, and the current values are copied line by line
        // below. A field added to the column needs its own line here, or the copy falls back to
        // its default.
        DynamicAgentColumnConfigurationImpl<T> duplicate = new DynamicAgentColumnConfigurationImpl<T>(getKey(), getLabel(),
                getLabelImageHtml(), getDefaultState(), getDefaultPosition(), getDefaultWidth(), getMinWidth(), getAutoExpandable());
        duplicate.setState(getState());
        duplicate.setPosition(getPosition());
        // Sorting and whether sorting is displayed are copied too, so the copy sorts like the
        // original.
        duplicate.setSorting(getSorting());
        duplicate.setWidth(getWidth());
        duplicate.setChangeable(isChangeable());
        duplicate.setShouldDisplaySorting(isShouldDisplaySorting());
        return duplicate;
    }
}

package com.branovia.vmanage.server.client.widgets;

import com.google.gwt.user.cellview.client.Header;
import com.google.gwt.cell.client.CheckboxCell;

/**
 * Column header with a check box, such as the select-all box of a selection column. The header
 * keeps the box's state; its updater is told when the user changes it.
 */
public class CheckboxHeader extends Header<Boolean> {

    /**
     * The header's updater must call setValue, or the next render shows the old state.
     */
    private boolean value;

    public CheckboxHeader(CheckboxCell cell, boolean value) {
        super(cell);
        this.value = value;
    }

    @Override
    public Boolean getValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }
}

package com.google.gwt.user.client.ui;

/**
 * The check box cell of the application's selection columns and headers.
 */
public class CheckboxCell extends com.google.gwt.cell.client.CheckboxCell {

    /**
     * @param dependsOnSelection whether the cell's value follows the row's selection
     * @param handlesSelection whether the cell changes the row's selection itself
     */
    public CheckboxCell(boolean dependsOnSelection, boolean handlesSelection) {
        super(dependsOnSelection, handlesSelection);
    }
}

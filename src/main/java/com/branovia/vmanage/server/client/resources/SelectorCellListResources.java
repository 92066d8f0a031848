/*
 * Replaces the default CellList styling with the rules in SelectorCellList.css, loaded through a
 * GWT client bundle.
 */
package com.branovia.vmanage.server.client.resources;

import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.user.cellview.client.CellList;

public interface SelectorCellListResources extends CellList.Resources {
    @ClientBundle.Source("SelectorCellList.css")
    CellList.Style cellListStyle();
}

/*
 * Builds a CellList whose styling comes from a client bundle made by GWT.create: the list's CSS is
 * read from StylefreeCellList.css and the selected item uses selection.png. Each list made through
 * the constructor shares one bundle, created on first use and then reused.
 */
package com.google.gwt.user.cellview.client;

import com.google.gwt.cell.client.Cell;
import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.view.client.ProvidesKey;

public class StylefreeCellList<T> extends CellList<T> {

    /**
     * Shared by all instances; stays null until the first constructor call.
     */
    private static CellList.Resources DEFAULT_RESOURCES;

    private static CellList.Resources getDefaultResources() {
        if (DEFAULT_RESOURCES == null) {
            DEFAULT_RESOURCES = GWT.create(StylefreeCellResources.class);
        }
        return DEFAULT_RESOURCES;
    }
    public StylefreeCellList(Cell<T> cell, ProvidesKey<T> keyProvider) {
        // The cell and key provider pass through unchanged; only the resources argument is fixed.
        super(cell, getDefaultResources(), keyProvider);
    }

    @CssResource.ImportedWithPrefix("gwt-CellList")
    public interface StylefreeCellStyle extends CellList.Style {
        /**
         * Classpath location that the bundle's Source annotation on cellListStyle points to.
         */
        public static final String DEFAULT_CSS = "com/google/gwt/user/cellview/client/StylefreeCellList.css";
    }
    public interface StylefreeCellResources extends CellList.Resources {
        /**
         * The instance of StylefreeCellResources.
         */
        StylefreeCellResources INSTANCE = GWT
                .create(StylefreeCellResources.class);

        /**
         * The styles used in this widget.
         */
        @ClientBundle.Source(StylefreeCellStyle.DEFAULT_CSS)
        CellList.Style cellListStyle();

        /**
         * The image used for the selected item.
         */
        @ClientBundle.Source("selection.png")
        ImageResource selectionStyle();
    }
}

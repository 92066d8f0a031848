package com.google.gwt.user.cellview.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.view.client.ProvidesKey;

/**
 * A CellTable that brings almost no styling of its own, so the application's stylesheets decide
 * how its tables look.
 */
public class StylefreeCellTable<T> extends CellTable<T> {

    /**
     * Rows per page when no size is given.
     */
    private static final int DEFAULT_PAGESIZE = 15;

    /**
     * Built once on first use and shared by every table, so the CSS bundle is created only once.
     */
    private static CellTable.Resources DEFAULT_RESOURCES;

    /**
     * GWT client code runs on one thread, so this lazy null check cannot race.
     */
    private static CellTable.Resources getDefaultResources() {
        if (DEFAULT_RESOURCES == null) {
            // GWT.create takes a class literal, which deferred binding resolves at compile time.
            DEFAULT_RESOURCES = GWT.create(StylefreeCellTableResources.class);
        }
        return DEFAULT_RESOURCES;
    }

    public StylefreeCellTable() {
        this(DEFAULT_PAGESIZE);
    }

    public StylefreeCellTable(int pageSize) {
        // getDefaultResources is static, so it can run inside the super() arguments before the
        // instance exists.
        super(pageSize, getDefaultResources());
    }

    public StylefreeCellTable(int pageSize, ProvidesKey<T> keyProvider) {
        super(pageSize, getDefaultResources(), keyProvider);
    }

    /**
     * The prefix makes the imported class names come out as gwt-CellTable-*, so the stylesheet
     * must use that prefix.
     */
    @CssResource.ImportedWithPrefix("gwt-CellTable")
    public interface StylefreeCellTableStyle extends CellTable.Style {
        String DEFAULT_CSS = "com/google/gwt/user/cellview/client/StylefreeCellTable.css";
    }

    public interface StylefreeCellTableResources extends CellTable.Resources {

        /**
         * The styles used in this widget.
         */
        @ClientBundle.Source(StylefreeCellTableStyle.DEFAULT_CSS)
        CellTable.Style cellTableStyle();
    }
}

/*
 * Typed accessors for the class names defined in the popup stylesheet.
 */
package com.branovia.vmanage.server.client.widgets.popup.popupwindow;

import com.google.gwt.resources.client.CssResource;

public interface PopupWindowCssResource extends CssResource {
    String popupWindow();
    String popupContainer();
    String header();
    String mainContainer();
}

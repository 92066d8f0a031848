/*
 * A resource bundle that compiles the popup stylesheet and shares one instance, created through
 * GWT deferred binding.
 */
package com.branovia.vmanage.server.client.widgets.popup.popupwindow;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;

public interface PopupWindowResources  extends ClientBundle {

    PopupWindowResources INSTANCE =  GWT.create(PopupWindowResources.class);

    /**
     * The stylesheet is looked up by this full classpath path.
     */
    @Source("com/branovia/vmanage/server/client/resources/popupWindow.css")
    PopupWindowCssResource css();
}

/*
 * A modal popup with a dimmed glass backdrop, whose body is built from a UiBinder template. The
 * constructor injects the bundled stylesheet, binds the template fields and then sets the header
 * text. setContent replaces whatever is shown in the body container.
 */
package com.branovia.vmanage.server.client.widgets.popup.popupwindow;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.Widget;

public class PopupWindow extends PopupPanel {

    interface PopupWindowUiBinder extends UiBinder<FlowPanel, PopupWindow> {
    }

    @UiField
    Label dialogHeader;

    @UiField
    FlowPanel mainContainer;

    private static PopupWindowUiBinder uiBinder = GWT.create(PopupWindowUiBinder.class);

    public PopupWindow() {
        this("");
    }

    public PopupWindow(String header) {
        PopupWindowCssResource css = PopupWindowResources.INSTANCE.css();
        // The stylesheet has to be in the page for the class name set below to have any rules.
        css.ensureInjected();
        setWidget(uiBinder.createAndBindUi(this));
        setModal(true);
        setGlassEnabled(true);
        setGlassStyleName("glass_style");
        setStyleName(css.popupWindow());
        // dialogHeader is only filled in by createAndBindUi, so the header text can be set only
        // after binding.
        dialogHeader.setText(header);
    }

    public void setContent(Widget widget) {
        // Clearing first keeps at most one content widget in the body.
        mainContainer.clear();
        mainContainer.add(widget);
    }

    @Override
    public void setTitle(String header) {
        dialogHeader.setText(header);
    }
}

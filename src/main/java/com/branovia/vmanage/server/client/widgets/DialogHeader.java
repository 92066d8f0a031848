/*
 * Shows a dialog title in a UiBinder-bound label, with the title accessors overridden to read and
 * write that label.
 */
package com.branovia.vmanage.server.client.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;

public class DialogHeader extends Composite {

    private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

    interface MyUiBinder extends UiBinder<Widget, DialogHeader> {
    }

    @UiField
    Label titleLabel;

    public DialogHeader(String title) {
        initWidget(uiBinder.createAndBindUi(this));
        // Must follow initWidget, because the overriding setTitle writes to titleLabel, which the
        // binding fills.
        setTitle(title);
        setStyleName("alerts_form_base");
    }

    public String getTitle() {
        return titleLabel.getText();
    }

    /**
     * Overrides UIObject.setTitle, so the text goes into the label instead of the element's
     * tooltip attribute.
     */
    public void setTitle(String title) {
        titleLabel.setText(title);
    }
}

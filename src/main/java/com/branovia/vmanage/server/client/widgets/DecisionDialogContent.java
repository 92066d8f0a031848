/*
 * Supplies the message and the two-button body of DecisionDialog from a UiBinder template. The
 * owner injects the message, and each button's label and click handler, after construction.
 */
package com.branovia.vmanage.server.client.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Widget;

public class DecisionDialogContent extends Composite {

    private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

    interface MyUiBinder extends UiBinder<Widget, DecisionDialogContent> {
    }

    @UiField
    HTML msgLabel;

    @UiField
    Anchor okButton;

    @UiField
    Anchor cancelButton;
    
    public DecisionDialogContent() {
        initWidget(uiBinder.createAndBindUi(this));
    }
    
    public void setMessage(String m) {
        // Uses setHTML, so markup in the message is rendered rather than shown as text.
        msgLabel.setHTML(m);
    }
    
    public void initOkButton(String message, ClickHandler handler) {
        okButton.setText(message);
        // Adds rather than replaces, so calling this twice leaves both handlers firing on each
        // click.
        okButton.addClickHandler(handler);
        // The debug id is fixed, so the OK button of every dialog instance gets the same id.
        MainLayout.setDebugId(okButton, "popup_okButton");
    }
    
    public void initCancelButton(String message, ClickHandler handler) {
        cancelButton.setText(message);
        cancelButton.addClickHandler(handler);
        MainLayout.setDebugId(cancelButton, "popup_cancelButton");
    }
}

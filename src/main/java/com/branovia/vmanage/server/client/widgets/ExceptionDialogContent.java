/*
 * Renders a server exception as a title, a short description and a collapsible read-only long
 * description. A toggle button switches between localized show and hide captions. setContent fills
 * the texts and resets the view to collapsed, and the owner supplies the close action.
 */
package com.branovia.vmanage.server.client.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;

public class ExceptionDialogContent extends Composite {


    private ManagerMessages messages = GinInjector.INSTANCE.getMessages();

    private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

    interface MyUiBinder extends UiBinder<Widget, ExceptionDialogContent> {
    }

    @UiField
    HTMLPanel textarewrapper;

    @UiField
    TextArea longDescription;

    @UiField
    InlineLabel shortDescription;

    @UiField
    Label title;

    @UiField
    Button detailsButton;

    @UiField
    Button closeButton;

    public ExceptionDialogContent() {
        initWidget(uiBinder.createAndBindUi(this));
        // Read-only so the long description can be selected and copied but not edited.
        longDescription.setReadOnly(true);
    }

    public void setContent(String title, String shortDescription, String longDescription) {
        
        // A null title keeps whatever text the template gave the label.
        if (title != null) {
            this.title.setText(title);
        }
        this.shortDescription.setText(shortDescription);
        this.longDescription.setText(longDescription);
        // Starts collapsed, so the button caption is set to the show text to match.
        textarewrapper.setVisible(false);
        detailsButton.setText(messages.showErrorDetailsDialogButton());
    }

    /**
     * Bound to detailsButton by UiBinder. The wrapper's visibility is the only state, so each
     * click flips both that visibility and the button caption.
     */
    @UiHandler("detailsButton")
    public void toogleDetails(ClickEvent event) {
        if (textarewrapper.isVisible()) {
            textarewrapper.setVisible(false);
            detailsButton.setText(messages.showErrorDetailsDialogButton());
        } else {
            textarewrapper.setVisible(true);
            // Selects all the text and focuses the area so it is ready for copying.
            longDescription.selectAll();
            longDescription.setFocus(true);
            detailsButton.setText(messages.hideErrorDetailsDialogButton());
        }
    }

    public void addCloseHandler(ClickHandler handler) {
        closeButton.addClickHandler(handler);
    }

}

/*
 * Shows a text box for a ticket id and an OK anchor. Clicking OK hands the entered text to the
 * registered Handler, and does nothing while no handler is set.
 */
package com.branovia.vmanage.server.client.modules.servers.actions.widgets;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.vmanage.server.client.widgets.MainLayout;

public class TicketIdPanel extends Composite {

    interface MyUiBinder extends UiBinder<Widget, TicketIdPanel> {}

    private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

    private Handler handler;
    @UiField
    TextBox ticketId;
    @UiField
    Anchor okButton;

    @UiHandler("okButton")
    protected void onAddButtonClick(ClickEvent event) {
        if (handler != null) {
            // Surrounding whitespace is trimmed and a blank entry becomes null, so the handler
            // receives either a non-empty string or null. For example, "  " gives null.
            handler.onOk(Strings.emptyToNull(ticketId.getText().trim()));
        }
    }

    public TicketIdPanel() {
        initWidget(uiBinder.createAndBindUi(this));
        setDebugIds();
    }

    public static interface Handler {

        void onOk(String text);

    }

    /**
     * @param handler
     *            the handler to set
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Fixed debug ids let the OK anchor and the text box be located by id.
     */
    private void setDebugIds() {
        MainLayout.setDebugId(okButton, "popup_okButton");
        MainLayout.setDebugId(ticketId, "ticketId_textInput");
    }
}

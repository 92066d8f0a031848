/*
 * Pop-up list of fixed string values shown just below a given element. Clicking an entry passes
 * its text to the subclass's onValueSelect and then hides the pop-up. show builds a new PopupPanel
 * on each call and stores it in the field that each item's click handler closes.
 */
package com.branovia.vmanage.server.client.widgets.popup;

import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PopupPanel;

public abstract class ValuesSelector {

    private String[] values;

    private PopupPanel popup;

    public ValuesSelector(final String[] values) {
        this.values = values;
    }

    public void show(Element relativeWidget) {
        // Passing true makes the pop-up hide itself when the user clicks outside it.
        popup = new PopupPanel(true);
        popup.addStyleName("SelectorPopup");
        popup.addStyleName("noHorizontalPadding");

        FlowPanel list = new FlowPanel();

        for (String value : values) {
            ListItem item = new ListItem(value);
            item.setStyleName("cursor_pointer");
            item.addStyleName("lightblueonhover");
            list.add(item);
        }

        popup.setWidget(list);
        // The left edges line up, and the top sits just under the element: top 100 with height 24
        // puts the pop-up at 124.
        popup.setPopupPosition(relativeWidget.getAbsoluteLeft(), relativeWidget.getAbsoluteTop()
                + relativeWidget.getOffsetHeight());
        popup.show();
    }

    public abstract void onValueSelect(String value);

    private class ListItem extends Label implements ClickHandler {
        String text;

        public ListItem(String text) {
            this.text = text;
            setText(text);
            addClickHandler(this);
        }

        @Override
        public void onClick(ClickEvent event) {
            // The selection callback runs before the pop-up is hidden.
            onValueSelect(text);
            popup.hide();
        }
    }
}

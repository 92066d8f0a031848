/*
 * Implements Focusable by forwarding the tab index, access key and focus calls to the ListBox that
 * ValueListBox wraps as its widget.
 */
package com.branovia.vmanage.server.client.widgets;

import com.google.gwt.text.shared.Renderer;
import com.google.gwt.user.client.ui.Focusable;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.ValueListBox;

/**
 * A ValueListBox that can take the keyboard focus.
 */
public class FocusableValueListBox<T> extends ValueListBox<T> implements Focusable {

    public FocusableValueListBox(Renderer<T> renderer) {
        super(renderer);
    }

    @Override
    public int getTabIndex() {
        return getListBox().getTabIndex();
    }

    @Override
    public void setAccessKey(char key) {
        getListBox().setAccessKey(key);
    }

    @Override
    public void setFocus(boolean focused) {
        getListBox().setFocus(focused);
    }

    @Override
    public void setTabIndex(int index) {
        getListBox().setTabIndex(index);
    }

    private ListBox getListBox() {
        // Each Focusable method goes through this cast, which relies on the widget that
        // ValueListBox wraps being a ListBox.
        return (ListBox) getWidget();
    }
}

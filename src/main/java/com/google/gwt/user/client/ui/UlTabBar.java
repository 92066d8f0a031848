package com.google.gwt.user.client.ui;

import com.google.gwt.dom.client.AnchorElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.EventTarget;
import com.google.gwt.dom.client.LIElement;
import com.google.gwt.event.logical.shared.HasSelectionHandlers;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Event;

import java.util.ArrayList;
import java.util.List;

/**
 * A tab bar rendered as a list: a {@code <ul>} with one {@code <li>} holding a link for each tab.
 * The selected tab's {@code <li>} carries the selected style name. Selecting a tab, by a click or
 * by {@link #selectTab(int)}, fires a SelectionEvent with the tab's index.
 */
public class UlTabBar extends Widget implements HasSelectionHandlers<Integer> {

    private static final String DEFAULT_SELECTED_STYLE_NAME = "selected";

    private final List<LIElement> tabs = new ArrayList<LIElement>();
    private String selectedStyleName = DEFAULT_SELECTED_STYLE_NAME;
    /**
     * -1 when no tab is selected, otherwise an index into tabs.
     */
    private int selectedTab = -1;

    public UlTabBar() {
        setElement(Document.get().createULElement());
        // Clicks reach onBrowserEvent only because ONCLICK is sunk here.
        sinkEvents(Event.ONCLICK);
    }

    /**
     * Adds a tab with the given text after the existing tabs.
     */
    public void addTab(String text) {
        LIElement item = Document.get().createLIElement();
        AnchorElement link = Document.get().createAnchorElement();
        // setInnerText inserts the text as text, so markup in a tab title shows literally.
        link.setInnerText(text);
        item.appendChild(link);
        getElement().appendChild(item);
        tabs.add(item);
    }

    /**
     * Removes the tab at the index; when it was the selected one, no tab is selected afterwards.
     */
    public void removeTab(int index) {
        // The index is checked before anything is removed, so a bad index changes neither the list
        // nor the DOM.
        checkIndex(index);
        LIElement item = tabs.remove(index);
        item.removeFromParent();
        // selectedTab keeps pointing at the same tab. For example, removing tab 0 while tab 2 is
        // selected leaves tab 1 selected. No event fires.
        if (index == selectedTab) {
            selectedTab = -1;
        } else if (index < selectedTab) {
            selectedTab--;
        }
    }

    public int getTabCount() {
        return tabs.size();
    }

    /**
     * The index of the selected tab, or -1 when none is selected.
     */
    public int getSelectedTab() {
        return selectedTab;
    }

    /**
     * Selects the tab at the index and fires a SelectionEvent. An index of -1 clears the
     * selection.
     *
     * @return true
     */
    public boolean selectTab(int index) {
        return selectTab(index, true);
    }

    /**
     * Selects the tab at the index; the SelectionEvent is fired only when fireEvents is true. An
     * index of -1 clears the selection.
     *
     * @return true
     */
    public boolean selectTab(int index, boolean fireEvents) {
        // -1 skips the bounds check so the selection can be cleared.
        if (index != -1) {
            checkIndex(index);
        }
        // The old tab is unstyled before selectedTab moves. setSelected ignores -1.
        setSelected(selectedTab, false);
        selectedTab = index;
        setSelected(selectedTab, true);
        // Clearing fires nothing. Selecting the already selected tab fires again.
        if (fireEvents && index != -1) {
            SelectionEvent.fire(this, index);
        }
        return true;
    }

    /**
     * The style name put on the selected tab's list item.
     */
    public void setSelectedStyleName(String selectedStyleName) {
        // The class is removed under the old name first, or the old name would stay on the item.
        setSelected(selectedTab, false);
        this.selectedStyleName = selectedStyleName;
        setSelected(selectedTab, true);
    }

    @Override
    public HandlerRegistration addSelectionHandler(SelectionHandler<Integer> handler) {
        return addHandler(handler, SelectionEvent.getType());
    }

    @Override
    public void onBrowserEvent(Event event) {
        if (event.getTypeInt() == Event.ONCLICK) {
            int index = findTab(event.getEventTarget());
            // preventDefault stops the link's default action. Clicks outside any tab go on to the
            // superclass.
            if (index != -1) {
                event.preventDefault();
                selectTab(index);
                return;
            }
        }
        super.onBrowserEvent(event);
    }

    private int findTab(EventTarget target) {
        // A target that is not an element counts as no tab.
        if (!Element.is(target)) {
            return -1;
        }
        Element element = Element.as(target);
        // Walks up from the clicked node, e.g. the link, to its li. It stops at the ul, so
        // elements outside the bar are never searched.
        while (element != null && element != getElement()) {
            int index = tabs.indexOf(element);
            if (index != -1) {
                return index;
            }
            element = element.getParentElement();
        }
        return -1;
    }

    private void setSelected(int index, boolean selected) {
        // Out-of-range indexes, -1 included, are ignored so callers need not check.
        if (index < 0 || index >= tabs.size()) {
            return;
        }
        LIElement item = tabs.get(index);
        if (selected) {
            item.addClassName(selectedStyleName);
        } else {
            item.removeClassName(selectedStyleName);
        }
    }

    private void checkIndex(int index) {
        if (index < 0 || index >= tabs.size()) {
            throw new IndexOutOfBoundsException("Tab index " + index + " is out of bounds");
        }
    }
}

package com.branovia.vmanage.server.client.commons.widgets.cell;

import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.EventTarget;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.text.shared.SafeHtmlRenderer;
import com.branovia.vmanage.server.client.commons.BrowserEventUtils;

/**
 * Cell whose content, made by the renderer, holds a link; activating the link (a click or a key
 * press on it) calls onLinkClick with the row's value. Activations outside a link are ignored.
 */
public abstract class LinkCell<T> extends AbstractCell<T> {

    private final SafeHtmlRenderer<T> renderer;

    public LinkCell(SafeHtmlRenderer<T> renderer) {
        // Only these events reach onBrowserEvent; keydown lets the keyboard activate the link.
        super("click", "keydown");
        this.renderer = renderer;
    }

    @Override
    public void render(Context context, T value, SafeHtmlBuilder sb) {
        if (value != null) {
            SafeHtml html = renderer.render(value);
            if (html != null) {
                sb.append(html);
            }
        }
    }

    @Override
    public void onBrowserEvent(Context context, Element parent, T value, NativeEvent event, ValueUpdater<T> valueUpdater) {
        // Called first so AbstractCell still calls onEnterKeyDown for the Enter key.
        super.onBrowserEvent(context, parent, value, event, valueUpdater);
        // Which events count as a click is decided by BrowserEventUtils.
        if (value != null && BrowserEventUtils.getInstance().isEventClick(event) && isOnLink(parent, event)) {
            onLinkClick(value);
        }
    }

    /**
     * Called when the link of the row's cell is activated.
     */
    protected abstract void onLinkClick(T value);

    private boolean isOnLink(Element parent, NativeEvent event) {
        EventTarget target = event.getEventTarget();
        // The target may be a text node or another non-element.
        if (!Element.is(target)) {
            return false;
        }
        Element element = Element.as(target);
        // The walk stops at the cell's own element, so a link around the table does not count.
        while (element != null && element != parent) {
            if ("a".equalsIgnoreCase(element.getTagName())) {
                return true;
            }
            element = element.getParentElement();
        }
        return false;
    }
}

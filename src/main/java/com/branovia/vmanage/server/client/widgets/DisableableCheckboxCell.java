/*
 * Subclasses override isEnabled(). render and onBrowserEvent ask it on every call, so a change
 * takes effect the next time the cell is drawn or receives an event.
 */
package com.branovia.vmanage.server.client.widgets;

import com.google.gwt.cell.client.CheckboxCell;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;

/**
 * Check box cell that can be disabled: while isEnabled() is false the box is shown disabled and
 * ignores the user.
 */
public class DisableableCheckboxCell extends CheckboxCell {

    /**
     * Fixed markup for the two disabled states; tabindex -1 keeps the disabled box out of the
     * keyboard tab order.
     */
    private static final SafeHtml DISABLED_CHECKED = SafeHtmlUtils
            .fromSafeConstant("<input type=\"checkbox\" tabindex=\"-1\" checked disabled/>");
    private static final SafeHtml DISABLED_UNCHECKED = SafeHtmlUtils
            .fromSafeConstant("<input type=\"checkbox\" tabindex=\"-1\" disabled/>");

    public DisableableCheckboxCell(boolean dependsOnSelection, boolean handlesSelection) {
        super(dependsOnSelection, handlesSelection);
    }

    /**
     * Whether the user may change the box; true unless overridden.
     */
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void render(Context context, Boolean value, SafeHtmlBuilder sb) {
        if (isEnabled()) {
            super.render(context, value, sb);
        } else {
            // A null value counts as unticked and draws the unchecked disabled box.
            sb.append(value != null && value ? DISABLED_CHECKED : DISABLED_UNCHECKED);
        }
    }

    @Override
    public void onBrowserEvent(Context context, Element parent, Boolean value, NativeEvent event,
            ValueUpdater<Boolean> valueUpdater) {
        // When the cell is disabled the event is dropped before the superclass sees it, so the
        // value updater is never called and the value stays as it was.
        if (isEnabled()) {
            super.onBrowserEvent(context, parent, value, event, valueUpdater);
        }
    }
}

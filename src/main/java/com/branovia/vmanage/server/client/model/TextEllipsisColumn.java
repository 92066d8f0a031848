package com.branovia.vmanage.server.client.model;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.cellview.client.TextColumn;

/**
 * A text column whose cells cut long text with an ellipsis and show the whole text, or a separate
 * tooltip, when hovered.
 */
public class TextEllipsisColumn<T> extends TextColumn<T> {

    private final Function<T, String> valueFunction;
    private final Function<T, String> toolTipFunction;

    public TextEllipsisColumn(Function<T, String> valueFunction) {
        this(valueFunction, null);
    }

    /**
     * @param toolTipFunction the hover text, or null to show the cell's text
     */
    public TextEllipsisColumn(Function<T, String> valueFunction, Function<T, String> toolTipFunction) {
        this.valueFunction = valueFunction;
        this.toolTipFunction = toolTipFunction;
    }

    @Override
    public String getValue(T object) {
        return valueFunction.apply(object);
    }

    /**
     * The hover text of the cell.
     */
    protected String getTitle(T object) {
        // A tooltip function that returns null gives an empty title, not the cell text.
        if (toolTipFunction != null) {
            return toolTipFunction.apply(object);
        }
        return getValue(object);
    }

    @Override
    public void render(Cell.Context context, T object, SafeHtmlBuilder sb) {
        String value = getValue(object);
        // The title goes into an attribute through appendHtmlConstant, which does not escape, so
        // it is escaped here. A null title becomes an empty attribute.
        sb.appendHtmlConstant("<div class=\"cut_long_strings\" title=\""
                + SafeHtmlUtils.htmlEscape(Strings.nullToEmpty(getTitle(object))) + "\">");
        // A null value leaves the div empty.
        if (value != null) {
            sb.appendEscaped(value);
        }
        sb.appendHtmlConstant("</div>");
    }
}

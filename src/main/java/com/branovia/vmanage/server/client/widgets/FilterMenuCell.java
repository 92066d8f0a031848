/*
 * Renders a table-header cell for a column configuration as nested divs with inline mouse
 * handlers, and passes those events to subclasses. The constructor that takes only a class
 * identifier builds the markup renderer and puts that identifier into every inline handler call.
 * The shared constructor registers window-level JavaScript functions whose names end in an
 * underscore plus the identifier. Those functions forward a key and an element to public Java
 * methods, which delegate to abstract hooks that a subclass implements.
 */
package com.branovia.vmanage.server.client.widgets;

import com.google.common.base.Strings;
import com.google.gwt.cell.client.AbstractSafeHtmlCell;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.dom.client.Element;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.text.shared.AbstractSafeHtmlRenderer;
import com.google.gwt.text.shared.SafeHtmlRenderer;
import com.branovia.vmanage.server.client.model.CColumnConfiguration;

/**
 * Cell to display all filter related information on a single cell in a header.
 */
public abstract class FilterMenuCell extends AbstractSafeHtmlCell<CColumnConfiguration> {

    /**
     * Every generated handler receives classIdentifier as a quoted string. Cells with different
     * identifiers export differently named window functions, so their functions do not overwrite
     * each other.
     */
    public FilterMenuCell(final Integer classIdentifier) {
        this(new AbstractSafeHtmlRenderer<CColumnConfiguration>() {

            @Override
            public SafeHtml render(CColumnConfiguration object) {
                SafeHtmlBuilder builder = new SafeHtmlBuilder();
                String nameStyle = HeaderStyleProvider.getNameStyle(object);
                String pickerStyle = HeaderStyleProvider.getPickerStyle(object);
                // The label is HTML-escaped once and reused both in the title attribute and as the
                // visible text.
                String label = htmlText(object.getLabel());
                // The key sits inside single-quoted JavaScript strings within double-quoted
                // attributes, so it needs the two-stage escaping that jsArgument applies.
                String key = jsArgument(object.getKey());

                // [Name] - mouse down/up/over/out processing

                // special encl div to take without ellipsis (set for images)

                builder.appendHtmlConstant(
                      "<div title=\"" + label + "\" class=\"" + nameStyle + "\" "
                          + "onmousedown=\"javascript:mouseDownName('" + key + "', this, '"
                          + classIdentifier + "');\" " + "onmouseover=\"javascript:mouseNameOver('"
                          + key + "', event, this, '" + classIdentifier + "');\" "
                          + "onmouseout=\"javascript:mouseNameOut('" + key + "', event, this, '"
                          + classIdentifier + "');\" " + "onmouseup=\"javascript:mouseUpName('"
                          + key + "', this, '" + classIdentifier + "')\">");

                String style;
                // Example: a column with label image HTML whose width equals its minimum width
                // gets the no-ellipsis class. Any other column gets cut_long_strings, plus
                // simple_header when it shows no filter, no sorting and is not dynamic.
                if (!Strings.isNullOrEmpty(object.getLabelImageHtml()) && object.getWidth() == object.getMinWidth()) {
                    style = "cut_long_strings_without_ellipsis";
                } else {
                    style = "cut_long_strings" +
                        (object.isShouldDisplayFilter() || object.isShouldDisplaySorting() || object.isDynamicColumn() ? "" : " simple_header");
                }

                // [Picker] mouse down/up/out processing
                builder.appendHtmlConstant(
                    "<div class=\"" + style + "\">" +
                        "<span id=\"filter_" + htmlText(object.getKey()) + "\" class=\"" + pickerStyle + "\" " +
                        "onmousedown=\"javascript:mouseDownPicker('" + key + "', event, this, '"
                          + classIdentifier + "');\" " + "onmouseout=\"javascript:mousePickerOut('" + key
                          + "', event, this, '" + classIdentifier + "');\" "
                          + "onmouseup=\"javascript:mouseUpPicker('" + key 
                          + "', event, this, '" + classIdentifier + "')\">"
                          + "</span>");

                // The image markup is appended unescaped, ahead of the label; a non-null but empty
                // value adds nothing.
                if (object.getLabelImageHtml() != null) {
                    builder.appendHtmlConstant(object.getLabelImageHtml());

                }

                // Filtered columns get a header_search element, padded with six non-breaking
                // spaces, after the label.
                if (object.hasFilter()) {
                    builder.appendHtmlConstant(
                                label
                                    + "<t class=\"header_search\">&nbsp;&nbsp;&nbsp;&nbsp;"
                                    + "&nbsp;&nbsp;</t>");
                } else {
                    builder.appendHtmlConstant(label);
                }
                // Closes the inner style div and then the outer name div.
                builder.appendHtmlConstant("</div></div>");
                return builder.toSafeHtml();
            }
        }, classIdentifier);
    }

    /**
     * String.valueOf turns null into the text null before escaping; for example, A & "B" becomes A
     * &amp; &quot;B&quot;.
     */
    private static String htmlText(String value) {
        return SafeHtmlUtils.htmlEscape(String.valueOf(value));
    }

    private static String jsArgument(String value) {
        // Backslashes are doubled first so that the backslashes added for quotes and line breaks
        // are not doubled again. The result is then HTML-escaped because the browser decodes the
        // attribute before running the script. For example, a'b becomes a\'b and then a\&#39;b,
        // which the browser turns back into a\'b inside the JavaScript string.
        String js = String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'")
                .replace("\r", "\\r").replace("\n", "\\n");
        return SafeHtmlUtils.htmlEscape(js);
    }

    public FilterMenuCell(SafeHtmlRenderer<CColumnConfiguration> renderer, Integer classIdentifier) {
        // Declares mousemove as a browser event consumed by this cell.
        super(renderer, "mousemove");

        // Registers the window functions at construction, each closing over this cell; a later
        // cell with the same identifier replaces them.
        exportJsMethods(this, String.valueOf(classIdentifier));

    }

    @Override
    protected void render(Cell.Context context, SafeHtml value, SafeHtmlBuilder sb) {
        // The value is already SafeHtml from the renderer, so it is appended directly; a null
        // value renders nothing.
        if (value != null) {
            sb.append(value);
        }
    }

    /**
     * Registers global JavaScript callbacks, suffixed with the class identifier,
     * that route header mouse events to this cell.
     */
    public native void exportJsMethods(FilterMenuCell cell, String classIdentifier) /*-{

        $wnd["mouseDownName_" + classIdentifier] = function(filterName, sender) {
            cell.@com.branovia.vmanage.server.client.widgets.FilterMenuCell::nameMouseDown(Ljava/lang/String;Lcom/google/gwt/dom/client/Element;)(filterName, sender);
        }

        $wnd["mouseUpName_" + classIdentifier] = function(filterName, sender) {
            cell.@com.branovia.vmanage.server.client.widgets.FilterMenuCell::nameMouseUp(Ljava/lang/String;Lcom/google/gwt/dom/client/Element;)(filterName, sender);
        }

        $wnd["mouseNameOver_" + classIdentifier] = function(filterName, sender) {
            cell.@com.branovia.vmanage.server.client.widgets.FilterMenuCell::nameMouseOver(Ljava/lang/String;Lcom/google/gwt/dom/client/Element;)(filterName, sender);
        }

        $wnd["mouseNameOut_" + classIdentifier] = function(filterName, sender) {
            cell.@com.branovia.vmanage.server.client.widgets.FilterMenuCell::nameMouseOut(Ljava/lang/String;Lcom/google/gwt/dom/client/Element;)(filterName, sender);
        }

        $wnd["mouseDownPicker_" + classIdentifier] = function(filterName, sender) {
            cell.@com.branovia.vmanage.server.client.widgets.FilterMenuCell::pickerMouseDown(Ljava/lang/String;Lcom/google/gwt/dom/client/Element;)(filterName, sender);
        }

        $wnd["mouseUpPicker_" + classIdentifier] = function(filterName, sender) {
            cell.@com.branovia.vmanage.server.client.widgets.FilterMenuCell::pickerMouseUp(Ljava/lang/String;Lcom/google/gwt/dom/client/Element;)(filterName, sender);
        }

        $wnd["mousePickerOut_" + classIdentifier] = function(filterName, sender) {
            cell.@com.branovia.vmanage.server.client.widgets.FilterMenuCell::pickerMouseOut(Ljava/lang/String;Lcom/google/gwt/dom/client/Element;)(filterName, sender);
        }

    }-*/;

    /**
     * Target of the window-level mouseDownName_ function. This and the following entry points only
     * pass the key and element on to their protected hooks.
     */
    public void nameMouseDown(String key, Element element) {
        onNameMouseDown(key, element);
    }

    public void nameMouseUp(String key, Element element) {
        onNameMouseUp(key, element);
    }

    /**
     * Forwards to onMouseOver, the one hook whose name lacks the Name prefix.
     */
    public void nameMouseOver(String key, Element element) {
        onMouseOver(key, element);
    }

    public void nameMouseOut(String key, Element element) {
        onNameMouseOut(key, element);
    }

    public void pickerMouseDown(String key, Element element) {
        onPickerMouseDown(key, element);
    }

    public void pickerMouseUp(String key, Element element) {
        onPickerMouseUp(key, element);
    }

    public void pickerMouseOut(String key, Element element) {
        onPickerMouseOut(key, element);
    }

    /**
     * Subclasses implement these seven hooks; each receives the key and element that the
     * window-level function forwarded.
     */
    protected abstract void onMouseOver(String key, Element element);

    protected abstract void onNameMouseOut(String key, Element element);

    protected abstract void onNameMouseDown(String key, Element element);

    protected abstract void onNameMouseUp(String key, Element element);

    protected abstract void onPickerMouseOut(String key, Element element);

    protected abstract void onPickerMouseDown(String key, Element element);

    protected abstract void onPickerMouseUp(String key, Element element);

}

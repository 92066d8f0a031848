package com.branovia.vmanage.server.client.modules.policy.branovia;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.gwt.cell.client.SafeHtmlCell;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.cellview.client.Column;
import com.branovia.vmanage.server.client.widgets.MainLayout;

public abstract class PackageNameColumn<T> extends Column<T, SafeHtml> {
    private Function<T, String> function;

    public PackageNameColumn(Function<T, String> function) {
        super(new SafeHtmlCell());
        this.function = function;
        // The page global mouseUpPackageNameLink is reassigned by each new column, so only the
        // latest column receives clicks.
        exportJsMethods(this);
    }

    @Override
    public final SafeHtml getValue(T object) {
        SafeHtmlBuilder sb = new SafeHtmlBuilder();
        String tooltip = getTitle(object);
        // The id is escaped for a JavaScript string first and then for HTML, because it sits
        // inside a quoted handler attribute.
        sb.appendHtmlConstant("<div class=\"cut_long_strings column_link\" title=\"" + tooltip
                + "\" onmouseup=\"javascript:mouseUpPackageNameLink('" + escapeJsString(getId(object)) + "', this)\"><a "
                + generateDomIdIfNeeded(object) + ">" + SafeHtmlUtils.htmlEscape(function.apply(object))
                + "</a></div>");
        return sb.toSafeHtml();
    }

    private String generateDomIdIfNeeded(T object) {
        String domId = MainLayout.escapeDomId(getDomId(object));
        // No id attribute is written when the escaped DOM id is null or empty.
        return (Strings.nullToEmpty(domId).isEmpty() ? "" : "id=\"" + SafeHtmlUtils.htmlEscape(domId) + "\"");
    }

    private static String escapeJsString(String value) {
        String js = String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n")
                .replace("\r", "\\r");
        return SafeHtmlUtils.htmlEscape(js);
    }

    /**
     * Returns the title for the given object
     * 
     * @param object
     *            object
     * @return the title of the given object
     */
    public String getTitle(T object) {
        SafeHtmlBuilder sb = new SafeHtmlBuilder();
        sb.appendEscaped(function.apply(object));
        return sb.toSafeHtml().asString();
    }

    public native void exportJsMethods(PackageNameColumn<T> x) /*-{
        $wnd.mouseUpPackageNameLink = function(id, e) {
            return x.@com.branovia.vmanage.server.client.modules.policy.branovia.PackageNameColumn::packageNameMouseUp(Ljava/lang/String;)(id);
        }
    }-*/;

    private void packageNameMouseUp(String idString) {
        // The id must be a decimal long; any other text makes Long.valueOf throw.
        Long id = Long.valueOf(idString);
        onLinkClick(id);
    }

    /**
     * Gets called when user clicks on a link.
     * 
     * @param id
     *            object ID
     */
    protected abstract void onLinkClick(Long id);

    /**
     * @param object
     *            object
     * @return ID
     */
    protected abstract String getId(T object);

    /**
     * Returns the HTML id DOM attribute that should identify uniquely an <a> node.
     * 
     * @param object
     *            object
     * @return DOM id
     */
    protected abstract String getDomId(T object);
}

/*
 * Renders a table cell from the text produced by the function, HTML-escaped. The first occurrence
 * of each related entity's escaped name becomes an anchor that calls the global mouseClickedLink
 * with that entity's id. The constructor binds that global to this instance, which parses the id
 * and hands it to onLinkClicked. Because the global is window-wide, the most recently constructed
 * column receives every click.
 */
package com.branovia.vmanage.server.client.controllers;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.gwt.cell.client.SafeHtmlCell;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.cellview.client.Column;

import java.util.List;

public abstract class HasLinksColumn<T, C> extends Column<T, SafeHtml> {

	private Function<T, String> function;

	public HasLinksColumn(Function<T, String> function) {
		super(new SafeHtmlCell());
		this.function = function;
		exportJsMethods(this);
	}

	@Override
	public final SafeHtml getValue(T object) {
		List<C> linkEntities = getAllLinkEntities(object);
		String text = function.apply(object);
		// Escaping first means names are matched against escaped text, so each name is escaped the
		// same way before the search.
		String message = text == null ? null : SafeHtmlUtils.htmlEscape(text);
		for (C e : linkEntities) {
			String name = getName(e);
			// Entities with no name are skipped, and so are all entities when the text is null.
			if (Strings.isNullOrEmpty(name) || message == null) {
				continue;
			}
			String toLink = SafeHtmlUtils.htmlEscape(name);
			if (!message.contains(toLink)) {
				continue;
			}

			// literal replacement of the first occurrence
			int index = message.indexOf(toLink);
			// Only the first match is wrapped. For example, "vm1 and vm1" with name "vm1" links
			// only the first "vm1". Later names are searched in text that may already contain
			// anchor markup.
			message = message.substring(0, index)
					+ "<a class=\"cursor_pointer column_link\" onmouseup=\"javascript:mouseClickedLink('"
					+ getId(e) + "', this)\">" + toLink + "</a>"
					+ message.substring(index + toLink.length());
		}

		SafeHtmlBuilder sb = new SafeHtmlBuilder();
		// The title attribute comes from getTitle, which escapes the raw text.
		sb.appendHtmlConstant("<div class=\"cut_long_strings\" title=\""
				+ getTitle(object) + "\">");
		sb.appendHtmlConstant(message);
		sb.appendHtmlConstant("</div>");
		return sb.toSafeHtml();
	}

	public String getTitle(T object) {
		SafeHtmlBuilder sb = new SafeHtmlBuilder();
		sb.appendEscaped(function.apply(object));
		return sb.toSafeHtml().asString();
	}

	public native void exportJsMethods(HasLinksColumn<T, C> thisColumn) /*-{
		$wnd.mouseClickedLink = $entry(function(id, element) {
			return thisColumn.@com.branovia.vmanage.server.client.controllers.HasLinksColumn::linkMouseClicked(Ljava/lang/String;)(id)
		});
	}-*/;

	private void linkMouseClicked(String idString) { // this is called by js
		// Long.valueOf throws NumberFormatException if the id text is not numeric.
		Long id = Long.valueOf(idString);
		onLinkClicked(id);
	}

	protected abstract Long getId(C entity);

	protected abstract String getName(C entity);

	protected abstract List<C> getAllLinkEntities(T object);

	protected abstract void onLinkClicked(Long id);

}

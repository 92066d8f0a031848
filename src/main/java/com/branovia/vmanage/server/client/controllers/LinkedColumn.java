/*
 * A base for columns whose cells carry a clickable name. The constructor binds the global
 * nameMouseUp function to this instance, which parses the id string and passes it to onLinkClick.
 * Building the cell value is left to subclasses.
 */
package com.branovia.vmanage.server.client.controllers;

import com.google.common.base.Function;
import com.google.gwt.cell.client.SafeHtmlCell;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.cellview.client.Column;

/**
 * Column with tooltip and link
 */
public abstract class LinkedColumn<T> extends Column<T, SafeHtml> {

	private Function<T, String> function;

	public LinkedColumn(Function<T, String> function) {
		super(new SafeHtmlCell());
		this.function = function;
		// The global function is reassigned by each construction, so the last constructed column
		// handles every click.
		exportJsMethods(this);
	}

	/**
	 * shorthand for function.apply()
	 */
	public final String apply(T target) {
		return function.apply(target);
	}

	/**
	 * Title of the cell
	 */
	public String getTitle(T object) {
		// Escapes the function's text so it can be placed safely in markup.
		SafeHtmlBuilder sb = new SafeHtmlBuilder();
		sb.appendEscaped(apply(object));
		return sb.toSafeHtml().asString();
	}

	public native void exportJsMethods(LinkedColumn<T> thisColumn) /*-{
		$wnd.nameMouseUp = $entry(function(id, element) {
			return thisColumn.@com.branovia.vmanage.server.client.controllers.LinkedColumn::nameMouseUp(Ljava/lang/String;)(id)
		});
	}-*/;

	private void nameMouseUp(String idString) { // this is called by js
		// Long.valueOf throws NumberFormatException if the id text is not numeric.
		Long id = Long.valueOf(idString);
		onLinkClick(id);
	}

	protected abstract String getId(T target);

	protected abstract void onLinkClick(Long id);
}

/*
 * A text column that wraps each rendered cell in a div whose title attribute holds the value from
 * getTitle. A null or empty title renders the plain text with no wrapper.
 */
package com.branovia.vmanage.server.client.controllers;

import com.google.common.base.Strings;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.cellview.client.TextColumn;

public abstract class TitledTextColumn<T> extends TextColumn<T> {

	@Override
	public void render(Cell.Context context, T object, SafeHtmlBuilder sb) {
		String title = getTitle(object);
		if (!Strings.isNullOrEmpty(title)) {
			doRender(context, object, sb, title);
		} else {
			super.render(context, object, sb);
		}
	}

	private void doRender(Cell.Context context, T object, SafeHtmlBuilder sb, String title) {
		// Escaping the title stops quotes or angle brackets from breaking out of the attribute.
		sb.appendHtmlConstant("<div title=\"" +  SafeHtmlUtils.htmlEscape(title) + "\">"); //$NON-NLS-1$ //$NON-NLS-2$
		super.render(context, object, sb);
		sb.appendHtmlConstant("</div>"); //$NON-NLS-1$
	}
	
	public abstract String getTitle(T object);

}

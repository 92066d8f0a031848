/*
 * Renders a column header's label as safe HTML, choosing the markup from the column's three-state
 * sorting flag. A shared instance is created on the first getInstance call.
 */
package com.branovia.vmanage.server.client.widgets;

import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.text.shared.AbstractSafeHtmlRenderer;
import com.branovia.vmanage.server.client.model.CColumnConfiguration;

public class BaseColumnConfigurationRenderer extends AbstractSafeHtmlRenderer<CColumnConfiguration<?>> {
	private static BaseColumnConfigurationRenderer instance;

	public static BaseColumnConfigurationRenderer getInstance() {
		if (null == instance) {
			instance = new BaseColumnConfigurationRenderer();
		}
		return instance;
	}

	@Override
	public SafeHtml render(final CColumnConfiguration<?> object) {
		SafeHtmlBuilder builder = new SafeHtmlBuilder();
		return render(builder, object);
	}

	/**
	 * Appends to the given builder and returns its whole content, so anything already in the
	 * builder is part of the result.
	 */
	public SafeHtml render(SafeHtmlBuilder builder, final CColumnConfiguration<?> object) {
		builder.appendHtmlConstant("<div class=\"cut_long_strings " + "\" style=\"padding-top:3px;\">");

		// Null means unsorted: plain header text padded with non-breaking spaces on both sides;
		// true gives the up-arrow icon and false the down-arrow icon. The label is escaped in
		// every case.
		if (null == object.getSorting()) {
			// no sorting
			builder.appendHtmlConstant("<span class=\"simple_header" + "\"><i>&nbsp;&nbsp;&nbsp;&nbsp;</i>");
			builder.appendEscaped(object.getLabel());
			builder.appendHtmlConstant("&nbsp;&nbsp;&nbsp;&nbsp;</span>");
		} else if (object.getSorting()) {
			builder.appendHtmlConstant("<span class=\"icon icon_arrow_up_big" + "\"><i>&nbsp;</i>");
			builder.appendEscaped(object.getLabel());
			builder.appendHtmlConstant("</span>");
		} else {
			builder.appendHtmlConstant("<span class=\"icon icon_arrow_down_big" + "\"><i>&nbsp;</i>");
			builder.appendEscaped(object.getLabel());
			builder.appendHtmlConstant("</span>");
		}
		builder.appendHtmlConstant("</div>");
		return builder.toSafeHtml();
	}

}

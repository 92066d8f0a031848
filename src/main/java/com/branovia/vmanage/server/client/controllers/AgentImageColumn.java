/*
 * Renders a table cell showing an agent's vendor icon and display name, with an optional package
 * name in parentheses, inside a div whose tooltip is the subclass's title. Subclasses supply the
 * row's Tool and title and may override the package name, which defaults to empty.
 */
package com.branovia.vmanage.server.client.controllers;

import com.google.common.base.Strings;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.cellview.client.Column;
import com.branovia.vmanage.server.client.model.commons.ImagesRegistry;
import com.branovia.vmanage.server.shared.Tool;

public abstract class AgentImageColumn<T> extends Column<T, SafeHtml> {

	public AgentImageColumn(Cell<SafeHtml> cell) {
		super(cell);
	}

	@Override
	public SafeHtml getValue(T object) {
		SafeHtmlBuilder sb = new SafeHtmlBuilder();
		Tool tool = getTool(object);
		// A row with no Tool renders as empty HTML.
		if (tool != null) {
			// The title is HTML-escaped for use inside the attribute; a null title becomes the
			// text "null" through String.valueOf.
			sb.appendHtmlConstant("<div class=\"cut_long_strings\" title=\"" + SafeHtmlUtils.htmlEscape(String.valueOf(getTitle(object))) + "\">");
			sb.appendHtmlConstant("<div class=\"package_agents icon_packages icon20\">");
			sb.appendHtmlConstant("<img alt=\"icon\" height=\"20\" src=\"" + ImagesRegistry.getAgentVendor20Icon(getTool(object)) + "\" width=\"20\"/>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
			String agentName = getTool(object).getDisplayName();
			String packageName = getPackageName(object);
			// For a tool named "Agent" and the package "pkg" the text becomes "Agent (pkg)"; a
			// null or empty package adds nothing. The text is escaped when appended below.
			if(!Strings.isNullOrEmpty(packageName)) {
				agentName += " (" + packageName + ")";
			}

			sb.appendEscaped(agentName);
			sb.appendHtmlConstant("</div>");
			sb.appendHtmlConstant("</div>");
		}
		return sb.toSafeHtml();
	}

	protected abstract String getTitle(T object);
	
	protected abstract Tool getTool(T object);

	protected String getPackageName(T object) {
		return "";
	}
}

/*
 * Writes the HTML for table cells that list management tools: a group header with an expand or
 * collapse arrow, the vendor icon and the bold group name, and a child cell with one agent's full
 * name. Both methods append to a SafeHtmlBuilder passed in by the caller, so the order of calls
 * sets the order of the markup. Text that comes from the data is HTML-escaped before it is
 * inserted. The class is marked as a Guice singleton, so injected users share one instance.
 */
package com.branovia.vmanage.server.client.commons;

import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.inject.Singleton;
import com.branovia.vmanage.server.client.model.ManagementTool;
import com.branovia.vmanage.server.client.model.commons.ImagesRegistry;
import com.branovia.vmanage.server.client.widgets.MainLayout;
import com.branovia.vmanage.server.shared.Tool;

@Singleton
public class ManagementToolCellUtils {

	/**
	 * The icon comes from the tool of the group's agent service. additionalInfoStyle is appended
	 * as raw HTML after the name block and inside the outer span, and null skips it.
	 */
	public void renderGroupManagementToolCell(GroupManagementTool groupManagementTool, SafeHtmlBuilder sb, String additionalInfoStyle) {			
		Tool tool = groupManagementTool.getAgentService().getAgent().getTool();
		String icon;

		// The group's expanded flag picks which arrow image shows.
		if (groupManagementTool.isExpanded()) {
			icon = "style/icons/rule_expanded.png";
		} else {
			icon = "style/icons/rule_not_expanded.png";
		}
		sb.appendHtmlConstant("<span class=\"icon icon20 cursorHand \">");
		sb.appendHtmlConstant("<img width=\"10\" height=\"10\" src=\"" + icon + "\" style=\" margin-top:-5px;\" id=\"libraryTab_ManagementPackagesTable_" + SafeHtmlUtils.htmlEscape(groupManagementTool.getProductNameGroup()) + "\">");
		// This id uses the DOM-id form of the group name in lower case, while the image id above
		// uses the HTML-escaped name unchanged.
		String id = "libraryTab_ManagementPackagesTable_productNameGroup_" +MainLayout.escapeDomId(groupManagementTool.getProductNameGroup()).toLowerCase();
		sb.appendHtmlConstant("<div class=\"package_" + "agents icon_packages icon20\" id=\"" + id  + "\">");
		sb.appendHtmlConstant("<img alt=\"icon\" height=\"20\" src=\"" + ImagesRegistry.getAgentVendor20Icon(tool) + "\" width=\"20\"/>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
		sb.appendHtmlConstant("<b>" + SafeHtmlUtils.htmlEscape(groupManagementTool.getProductNameGroup()) + "</b>");
		sb.appendHtmlConstant("</div>");		
		if(additionalInfoStyle!=null){
			sb.appendHtmlConstant(additionalInfoStyle);
		}
		sb.appendHtmlConstant("</span>");	
	}
	
	/**
	 * When the tools are grouped, a 55px left padding indents the child cell under its group
	 * header; otherwise no padding is added.
	 */
	public void renderManagementToolCell(ManagementTool managementTool, SafeHtmlBuilder sb, boolean isManagementToolGroupped) {
		String managementToolName = managementTool.getAgentService().getAgent().getFullName();

		sb.appendHtmlConstant( 
				"<span style=\"display: block; position: relative;" + (isManagementToolGroupped?"padding-left:55px;":"") +
				"\">");
		// The escaped full name goes into both the title attribute, which shows it as a tooltip,
		// and the visible text, which is capped at 90px wide.
		sb.appendHtmlConstant(
				"<span style=\"max-width: 90px;\" title=\"" + SafeHtmlUtils.htmlEscape(managementToolName) + "\">" + SafeHtmlUtils.htmlEscape(managementToolName) + "</span>&nbsp;");
		sb.appendHtmlConstant("</span>");
	}

}

/*
 * An image column that wraps each cell in a div whose mouseover and mouseout handlers call the
 * global functions mouseOverStatus and mouseOutStatus. Those functions are bound to the latest
 * constructed instance and show or hide one popup shared across all instances. The popup is placed
 * next to the hovered element.
 */
package com.branovia.vmanage.server.client.controllers;

import com.google.common.base.Strings;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.dom.client.Element;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.UIObject;
import com.branovia.vmanage.server.client.commons.CommonResources;

/**
 * Shows a tooltip when user hovers mouse above a table cell
 * 
 */
public abstract class HasTooltipImageColumn<T> extends
		BaseTableController.ImageColumn<T> {

	/**
	 * Adapts a raw DOM element into a UIObject so the popup can be positioned relative to it.
	 */
	private class ElementWrapper extends UIObject {
		public ElementWrapper(Element e) {
			setElement(e);
		}
	}

	/**
	 * A static field, so a single tooltip popup is shared by every column of this kind.
	 */
	private static PopupPanel tooltipPanel = new PopupPanel();

	public HasTooltipImageColumn(Cell<String> cell) {
		super(cell);
		exportJsMethods(this);
	}

	@Override
	public void render(com.google.gwt.cell.client.Cell.Context context,
			T object, SafeHtmlBuilder sb) {
		// Each render hides any open tooltip, so one left over from a previous render does not
		// stay on screen.
		tooltipPanel.hide(true);
		String description = Strings.nullToEmpty(getTitle(object));
		// Single quotes in the description are replaced so they cannot end the JavaScript string
		// literal inside the attribute.
		sb.appendHtmlConstant("<div onmouseover=\"javascript:mouseOverStatus(this, '"
				+ description.replaceAll("'", "&amp;apos;")
				+ "');\" onmouseout=\"javascript:mouseOutStatus();\"> ");
		// The image is rendered only when the cell value is non-empty. The hover div is written in
		// either case.
		if (!Strings.isNullOrEmpty(this.getValue(object))) {
			super.render(context, object, sb);
		}
		sb.appendHtmlConstant("</div>");
	}

	protected abstract String getTitle(T object);

	public native void exportJsMethods(HasTooltipImageColumn<T> thisColumn) /*-{
		$wnd.mouseOverStatus = $entry(function(element, description) {
			return thisColumn.@com.branovia.vmanage.server.client.controllers.HasTooltipImageColumn::onMouseOver(Lcom/google/gwt/dom/client/Element;Ljava/lang/String;)(element, description)
		});
		$wnd.mouseOutStatus = $entry(function() {
			return thisColumn.@com.branovia.vmanage.server.client.controllers.HasTooltipImageColumn::onMouseOut()()
		});
	}-*/;

	// called from JS
	public void onMouseOver(Element element, String description) {
		// A description equal to the literal text "null" shows no tooltip.
		if ("null".equals(description)) {
			return;
		}
		// The popup's content is replaced rather than added to, so only the current description
		// appears.
		tooltipPanel.clear();
		HTMLPanel tooltip = new HTMLPanel(description);
		tooltip.addStyleName("padding_5px");
		tooltipPanel.add(tooltip);
		tooltipPanel.addStyleName(CommonResources.INSTANCE.css()
				.standardPopup());
		tooltipPanel.showRelativeTo(new ElementWrapper(element));
	}

	// called from JS
	public void onMouseOut() {
		tooltipPanel.hide(true);
	}
}

/*
 * Shows a single reusable popup, positioned above a given point, that holds either plain HTML text
 * or the injected PrettyTooltip with a heading. The constructor exports onMouseOverTooltip on the
 * browser window so that page markup can open the tooltip for an event's target element. Each show
 * first clears the popup's content and both popup style names, so only the style of the current
 * kind remains. hidePopup closes it, and the popup is also built to auto-hide.
 */
package com.branovia.vmanage.server.client.controllers;

import com.google.gwt.dom.client.Element;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.vmanage.server.client.commons.CommonCssResources;
import com.branovia.vmanage.server.client.commons.CommonResources;
import com.branovia.vmanage.server.client.widgets.PrettyTooltip;

@Singleton
public class PrettyTooltipComponent {
	 
	private PrettyTooltip tooltip;
	/**
	 * autoHide is true, so a click outside the popup closes it.
	 */
	private PopupPanel tooltipPanel = new PopupPanel(true);
	
	private CommonCssResources css;
	
	@Inject
	public PrettyTooltipComponent(PrettyTooltip tooltip) {
		exportJsMethods(this);
		this.tooltip = tooltip; 
		this.css = CommonResources.INSTANCE.css();
	}
	
	private void clearTooltipPopup(){
		tooltipPanel.clear();
		tooltipPanel.removeStyleName(css.cleanPopup());
		tooltipPanel.removeStyleName(css.standardPopup());
	}
	
	public void showSimplePopup(String description, final int left, final int top, final boolean toTheLeft) {
		clearTooltipPopup();
		HTMLPanel panelTooltip = new HTMLPanel(description);
		panelTooltip.addStyleName("padding_5px");
		tooltipPanel.setWidget(panelTooltip);
		tooltipPanel.addStyleName(css.standardPopup());
		tooltipPanel.setPopupPositionAndShow(new PopupPanel.PositionCallback() {
			@Override
			public void setPosition(int offsetWidth, int offsetHeight) {
				// Positioned after measuring, with the bottom edge at top; with toTheLeft the
				// right edge sits at left, for example left 300 and width 120 give x 180.
				tooltipPanel.setPopupPosition(left - (toTheLeft ? offsetWidth : 0), top - offsetHeight);
			}
		});
	}
	
	public void showPopup(String head, SafeHtml text, final int left, final int top) {
		clearTooltipPopup();
		tooltipPanel.setWidget(tooltip);
		tooltipPanel.addStyleName(css.cleanPopup());
		tooltip.setHead(head);
		tooltip.setHTML(text);
		tooltip.disableLink();
		tooltipPanel.setPopupPositionAndShow(new PopupPanel.PositionCallback() {
			@Override
			public void setPosition(int offsetWidth, int offsetHeight) {
				// The popup is shifted 60px left of the anchor, and its bottom edge sits at top.
				tooltipPanel.setPopupPosition(left-60, top-offsetHeight-0);
			}
		});
	}
	
	public void hidePopup() {
		tooltipPanel.hide(true);
	}
	
	/**
	 * JSNI: page scripts call window.onMouseOverTooltip(event, header, description), and the
	 * event's target element is passed to the String overload.
	 */
	public native void exportJsMethods(PrettyTooltipComponent component) /*-{
		$wnd.onMouseOverTooltip = function (el, header, description) {
			component.@com.branovia.vmanage.server.client.controllers.PrettyTooltipComponent::onMouseOver(Lcom/google/gwt/dom/client/Element;Ljava/lang/String;Ljava/lang/String;)(el.target,
					header, description);
		};
	}-*/;
	
	public void onMouseOver(Element element, String head, String description) {
		// The literal text "null" is ignored; any other description is HTML-escaped by fromString
		// before display.
		if (!"null".equals(description) ) {
			// Anchored at the element's right edge and top, so the popup opens above it.
			this.showPopup(head, SafeHtmlUtils.fromString(description), element.getAbsoluteRight(), element.getAbsoluteTop());
		}
	}
	
	public void onMouseOver(Element element, String head, SafeHtml description) {
		this.showPopup(head, description, element.getAbsoluteRight(), element.getAbsoluteTop());
	}

}

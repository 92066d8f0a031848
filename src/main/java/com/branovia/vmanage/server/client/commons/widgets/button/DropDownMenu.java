/*
 * Builds a popup menu that opens next to an anchor widget and stacks clickable items in a flow
 * panel inside it. The constructor creates the popup and panel once, addMenuItem calls can be
 * chained to fill it, and show and hide open and close it around the same anchor.
 */
package com.branovia.vmanage.server.client.commons.widgets.button;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.vmanage.server.client.commons.CommonCssResources;
import com.branovia.vmanage.server.client.commons.CommonResources;

public class DropDownMenu {
	
	private final CommonCssResources resources;
	private PopupPanel popup;
	private FlowPanel container;
	private Widget relativeTo;
	
	public DropDownMenu(Widget relativeTo){
		this.relativeTo = relativeTo;
		resources = CommonResources.INSTANCE.css();
		// Auto-hide closes the popup on a click outside it, and modal mode holds back events meant
		// for other widgets while it is open.
		popup = new PopupPanel(true, true);
		popup.setAnimationEnabled(true);
		popup.addStyleName(resources.standardPopup());
		container = new FlowPanel();
		popup.add(container);
	}
	
	public DropDownMenu addMenuItem(String text, ClickHandler handler){
		Label label = new Label();
		label.setText(text);
		addMenuItem(label, handler);
		return this;
	}
	
	public DropDownMenu addMenuItem(Widget widget, ClickHandler handler){
		widget.addDomHandler(handler, ClickEvent.getType());
		// setStyleName replaces any style names the widget already had, and a click on an item
		// does not close the popup by itself.
		widget.setStyleName(resources.dropDownMenuItem());
		container.add(widget);
		return this;
	}
	
	public void show(){
		popup.showRelativeTo(relativeTo);
	}
	
	public void hide(){
		popup.hide();
	}

}

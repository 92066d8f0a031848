/*
 * Renders an expand or collapse link as HTML for a row object, with subclasses supplying the
 * expanded state and the id used in the anchor's "lnk" id.
 */
package com.branovia.vmanage.server.client.widgets;

import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.text.shared.SafeHtmlRenderer;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;

public abstract class InfoLinkRenderer<T> implements SafeHtmlRenderer<T> {
	
	private static ManagerMessages messages = GinInjector.INSTANCE.getMessages();

	@Override
	public SafeHtml render(T object) {
		SafeHtmlBuilder sb = new SafeHtmlBuilder();	
			
		// An expanded row shows the close label as plain text. A collapsed row shows an arrow icon
		// followed by the expand label.
		if(isExpanded(object)) {			
			sb.appendHtmlConstant("<a id=\""+"lnk" + getId(object)+"\" class=\"small cursorHand font_bold\">" 
				+ messages.baseCloseButton() + "</a>");
		} else {
			sb.appendHtmlConstant("<a id=\"" + "lnk" + getId(object) + "\" class=\"small icon icon_16 cursorHand font_bold\">");
			sb.appendHtmlConstant("<img width=\"16\" height=\"16\" alt=\"arrow_right\" src=\"style/icons/arrow_right.png\">");
			sb.appendHtmlConstant("<span class=\"info_link\">" + getExpandLabel() + "</span></a>");
		}		 		
		
		return sb.toSafeHtml();
	}

	public abstract boolean isExpanded(T object);	
	
	public abstract String getId(T object);
		
	/**
	 * Defaults to the info message, and subclasses may override it.
	 */
	protected String getExpandLabel() {
		return messages.baseInfo();
	}
	
	@Override
	public void render(T object, SafeHtmlBuilder builder) {
		// Delegates to the single-argument render and appends its result.
		builder.append(render(object));
	}
}

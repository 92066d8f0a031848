/*
 * A side menu entry made of one anchor with text and click handlers, highlighted by a style class
 * while current.
 */
package com.branovia.vmanage.server.client.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class SideMenuPoint extends Composite {

	/**
	 * Added to the composite's own element, not to the anchor.
	 */
	private static final String CURRENT_STYLE = "cur";

	interface MyUiBinder extends UiBinder<Widget, SideMenuPoint> {
	}

	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

	@UiField Anchor ref;

	@Inject
	public SideMenuPoint() {
		initWidget(uiBinder.createAndBindUi(this));
	}

	public void setText(String text) {
		ref.setText(text);
	}

	public void setClickHandler(ClickHandler ch) {
		// Adds rather than replaces; each call attaches another handler.
		ref.addClickHandler(ch);
	}

	public void setCurrent(boolean current) {
		if (current) {
			addStyleName(CURRENT_STYLE);
		} else {
			removeStyleName(CURRENT_STYLE);
		}
	}

	public Anchor getRef() {
		return ref;
	}
	
}

/*
 * A tooltip widget with a heading, a body given as plain text or SafeHtml, and an optional link
 * anchor.
 */
package com.branovia.vmanage.server.client.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Singleton;

@Singleton
public class PrettyTooltip extends Composite {

	public static final int SHIFT_X = 60;
	public static final int SHIFT_Y = 0;
	
	interface MyUiBinder extends UiBinder<Widget, PrettyTooltip> {
	}
	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

	@UiField Label head;
	@UiField HTML text;
	@UiField Anchor link;

	public PrettyTooltip() {
		initWidget(uiBinder.createAndBindUi(this));
	}

	public void setText(String text) {
		this.text.setText(text);
	}

	public void setHTML(SafeHtml text) {
		this.text.setHTML(text);
	}

	public void setHead(String text) {
		this.head.setText(text);
	}

	/**
	 * Shows the link and adds a handler; handlers from earlier calls stay attached, so calling
	 * this again on the singleton makes one click run them all.
	 */
	public void setLink(String text, ClickHandler linkHandler) {
		this.link.setVisible(true);
		this.link.setText(text);
		this.link.addClickHandler(linkHandler);
	}	

	/**
	 * Only hides the anchor; its handlers stay registered and return when setLink shows it again.
	 */
	public void disableLink(){
		this.link.setVisible(false);
	}

}

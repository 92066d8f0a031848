/*
 * Content of a message dialog: an HTML message area and a close anchor, both given fixed debug ids
 * when built.
 */
package com.branovia.vmanage.server.client.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Widget;

public class MessageDialogContent extends Composite {

	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);
	interface MyUiBinder extends UiBinder<Widget, MessageDialogContent> {
	}
	
	public static final String MESSAGE_DIALOG_CONTENT_WIN_ID =  "message_dialog_";
	
	@UiField HTML msgHTML;
	@UiField Anchor closeButton;
	
	public MessageDialogContent() {
		initWidget(uiBinder.createAndBindUi(this));
		// These become message_dialog_text and message_dialog_closeButton, since escapeDomId finds
		// no spaces to remove.
		MainLayout.setDebugId(msgHTML, MESSAGE_DIALOG_CONTENT_WIN_ID + "text");
		MainLayout.setDebugId(closeButton, MESSAGE_DIALOG_CONTENT_WIN_ID + "closeButton");
	}

	public void setMessage(String m) {
		// The string is set as HTML markup rather than plain text, so tags in it are rendered.
		msgHTML.setHTML(m);
	}

	public void addCloseHandler(ClickHandler handler) {
		// Handlers accumulate; each call attaches one more to the close anchor.
		closeButton.addClickHandler(handler);
	}
	
	public Anchor getCloseButton() {
		return closeButton;
	}
}

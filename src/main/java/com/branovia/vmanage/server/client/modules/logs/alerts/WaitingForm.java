/*
 * Shows a caller-supplied HTML message with a dot animation that grows by one dot each second and
 * resets after three. The timer runs only while the widget is attached, so detaching stops it and
 * reattaching restarts it. The close link forwards clicks to a CloseHandler.
 */
package com.branovia.vmanage.server.client.modules.logs.alerts;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Widget;

public class WaitingForm extends Composite {

	private static final MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

	interface MyUiBinder extends UiBinder<Widget, WaitingForm> {
	}

	@UiField
	HTML message;
	@UiField
	Anchor closeButton;
	@UiField
	HTML dots;
	private final Timer timer;

	public WaitingForm(final String messageHtml) {
		initWidget(uiBinder.createAndBindUi(this));
		// The message is set as markup, not as escaped text.
		message.setHTML(messageHtml);
		// animates up to three dots, then starts over
		timer = new Timer() {

			@Override
			public void run() {
				// With the three-dot limit, the text cycles through empty, one, two and three
				// dots, then empty again, one step per tick.
				if (dots.getText() != null && dots.getText().length() >= 3) {
					dots.setText("");
				} else {
					dots.setText("." + dots.getText());
				}
			}
		};

		addAttachHandler(event -> {
			if (event.isAttached()) {
				timer.scheduleRepeating(1000);
			} else {
				timer.cancel();
			}
		});
	}

	public void addCloseHandler(final CloseHandler handler) {
		closeButton.addClickHandler(event -> handler.close());
	}

	public interface CloseHandler {
		void close();
	}
}

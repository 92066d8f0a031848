/*
 * Popup for application dialogs: it adds the standard popup style and a glass layer, closes on
 * Escape, and wraps its content in a horizontal panel with an optional close button. A static
 * counter shared by all instances tracks dialogs opened through center. center offsets each new
 * dialog so stacked ones stay visible and refuses to show one beyond MAX_OPENED_DIALOGS_COUNT. The
 * close handler lowers the count again.
 */
package com.branovia.vmanage.server.client.widgets;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.vmanage.server.client.commons.CommonResources;

public class AppPopupPanel extends PopupPanel {

	/**
	 * Shared by every AppPopupPanel; raised in center and lowered on each close.
	 */
	private static int openedCount = 0;

	public static final int MAX_OPENED_DIALOGS_COUNT = 3;
	private static final int SHIFT = 30;
	private boolean xButtonEnabled;

	/**
	 * Defaults: no auto-hide, modal, close button shown.
	 */
	public AppPopupPanel() {
		this(false, true);
	}

	public AppPopupPanel(boolean autoHide, boolean modal) {
		this(autoHide, modal, true);
	}

	public AppPopupPanel(boolean autoHide, boolean modal, boolean xButtonEnabled) {
		super(autoHide, modal);
		addStyleName(CommonResources.INSTANCE.css().standardPopup());
		setGlassEnabled(true);
		setGlassStyleName("glass_style");
		this.xButtonEnabled = xButtonEnabled;
		addCloseHandler(new CloseHandler<PopupPanel>() {

			@Override
			public void onClose(CloseEvent<PopupPanel> event) {
				--openedCount;
			}
		});
	}

	@Override
	protected void onPreviewNativeEvent(Event.NativePreviewEvent event) {
		super.onPreviewNativeEvent(event);
		switch (event.getTypeInt()) {
		case Event.ONKEYDOWN:
			if (event.getNativeEvent().getKeyCode() == KeyCodes.KEY_ESCAPE) {
				hide();
			}
			break;
		}

	}

	@Override
	public void setWidget(Widget widget) {
		super.setWidget(wrap(widget));
	}
	
	@Override
	public void setWidget(IsWidget widget) {
		// The argument must itself be a Widget, since it is cast before wrapping.
		super.setWidget(wrap((Widget) widget));
	}

	/**
	 * Also supports up to {@link #MAX_OPENED_DIALOGS_COUNT} opened dialogs by shifting
	 * popup position.
	 */
	@Override
	public void center() {
		if (openedCount < MAX_OPENED_DIALOGS_COUNT) {
			super.center();
			// Each open dialog shifts the next one 30 px right and 30 px up; with two already
			// open, the new dialog lands 60 px right of and 60 px above the centred position.
			setPopupPosition(getPopupLeft() + openedCount * SHIFT, getPopupTop() - openedCount * SHIFT);
			++openedCount;
		} else {
			// too many dialogs open: keep this one hidden
			super.hide();
		}
	}

	protected Widget wrap(Widget value) {
		HorizontalPanel wrapper = new HorizontalPanel();
		wrapper.add(value);
		Anchor xButton = new Anchor();
		xButton.addClickHandler(new ClickHandler() {

			@Override
			public void onClick(ClickEvent event) {
				hide();
			}
		});
		xButton.setStyleName("x_button");
		if (xButtonEnabled) {
			wrapper.add(xButton);
		}
		return wrapper;
	}
}

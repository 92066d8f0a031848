/*
 * Shows content in a modal dialog with a glass overlay. The content is wrapped between a title
 * header and a close link, and Escape closes the dialog. A static counter shared by all instances
 * cascades the dialogs: center offsets each new one from the last and will not show another once
 * the cap is reached. Every close lowers the count. Mouse wheel movement inside the dialog is sent
 * to the application event bus as a scroll event.
 */
package com.branovia.vmanage.server.client.widgets;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Event.NativePreviewEvent;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.vmanage.server.client.commons.CommonCssResources;
import com.branovia.vmanage.server.client.commons.CommonResources;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.events.PopupScrollEvent;

public class TitledPopupPanel extends DialogBox {

	/**
	 * Checked in center: while 3 counted dialogs are open, the next one is hidden instead of
	 * shown.
	 */
	public static final int MAX_OPENED_DIALOGS_COUNT = 3;
	private static int openedCount = 0;
	/**
	 * Pixel offset per counted dialog, so the third dialog (count 2) sits 60px right of and 60px
	 * above the centred spot.
	 */
	private static final int SHIFT = 30;

	private DialogHeader dialogHeader;

	public static final String POPUP_WIN_ID = "popup_";

	public TitledPopupPanel() {
		this("");
	}

	public TitledPopupPanel(String title) {
		// Not auto-hiding and modal, so clicks outside neither close the dialog nor reach the
		// page.
		super(false, true);
		this.dialogHeader = new DialogHeader(title);
		CommonCssResources css = CommonResources.INSTANCE.css();
		removeStyleName(css.standardPopup());
		addStyleName(css.cleanPopup());
		addStyleName("v_window");
		setGlassEnabled(true);
		setGlassStyleName("glass_style");

		addCloseHandler(new CloseHandler<PopupPanel>() {

			@Override
			public void onClose(CloseEvent<PopupPanel> event) {
				openedCount--;
			}
		});

		addStyleName("min_width_380px");
		dialogHeader.setStyleName("min_width_380px");

	}

	@Override
	protected void onPreviewNativeEvent(NativePreviewEvent event) {
		super.onPreviewNativeEvent(event);

		switch (event.getTypeInt()) {
		case Event.ONKEYDOWN:
			if (event.getNativeEvent().getKeyCode() == KeyCodes.KEY_ESCAPE) {
				hide();
			}
			break;
		case Event.ONMOUSEWHEEL:
			GinInjector.INSTANCE.getEventBus()
			.fireEvent(new PopupScrollEvent(event.getNativeEvent().getMouseWheelVelocityY()));
			
			break;
		}
	}

	@Override
	public void setWidget(Widget widget) {
		super.setWidget(wrap(widget));
	}

	@Override
	public void setWidget(IsWidget widget) {
		// The argument must itself be a Widget, because the cast fails for any other IsWidget.
		super.setWidget(wrap((Widget) widget));
	};

	@Override
	public void center() {

		if (openedCount < MAX_OPENED_DIALOGS_COUNT) {
			super.center();

			// Applied after super.center so the offset is measured from the centred position.
			setPopupPosition(getPopupLeft() + openedCount * SHIFT, getPopupTop()
					- openedCount * SHIFT);
			openedCount++;
		} else {
			super.hide();
		}

	};

	protected Widget wrap(Widget widget) {

		VerticalPanel wrapper = new VerticalPanel();

		// The header is assigned only after the DialogBox constructor has run, so a wrap that runs
		// before then skips it.
		if (dialogHeader != null) {
			wrapper.add(dialogHeader);
		}
		
		wrapper.add(widget);
		// Each setWidget call builds a new wrapper and a new close link.
		Anchor xButton = new Anchor();
		xButton.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				hide();
			}
		});
		
		xButton.setStyleName("v_window_close");

		MainLayout.setDebugId(xButton, "popup_window_close");
		
		wrapper.add(xButton);

		return wrapper;
	}
	
	/**
	 * The title is kept in the header, not on the element; with no header this returns an empty
	 * string.
	 */
	public String getTitle() {
		if (dialogHeader!=null){
			return dialogHeader.getTitle();
		}
		
		return "";
	}
	
	@Override
	public void setTitle(String title) {
		if (dialogHeader!=null){
			dialogHeader.setTitle(title);
		}
	}
}

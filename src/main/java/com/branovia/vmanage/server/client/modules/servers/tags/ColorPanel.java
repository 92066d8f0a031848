/*
 * Shows a palette of color anchors inside a focusable panel and reports either the chosen TagColor
 * to the save handler or a cancellation to the cancel handler. A color is chosen on mouse-down,
 * while pressing Escape or losing focus cancels. Both key and blur handling depend on the panel
 * holding focus, so callers should call focus() once the panel is attached.
 */
package com.branovia.vmanage.server.client.modules.servers.tags;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FocusPanel;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.model.shared.TagColor;

public class ColorPanel extends Composite {
	interface MyUiBinder extends UiBinder<Widget, ColorPanel> {
	}

	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

	@UiField protected FocusPanel focusPanel;
	@UiField protected Anchor redColor;
	@UiField protected Anchor greenColor;
	@UiField protected Anchor blueColor;
	@UiField protected Anchor yellowColor;
	@UiField protected Anchor pinkColor;
	@UiField protected Anchor grayColor;
	private SaveHandler saveHandler;
	private CancelHandler cancelHandler;

	public interface SaveHandler {
		void save(TagColor color);
	}
	
	public interface CancelHandler {
		void cancel();
	}
	
	public ColorPanel() {
		initWidget(uiBinder.createAndBindUi(this));
		
		// Mouse-down is used rather than click because it fires before the focus panel blurs; a
		// click would arrive after the blur handler has already cancelled.
		redColor.addMouseDownHandler(new MouseDownHandler() {
			@Override
			public void onMouseDown(MouseDownEvent event) {
				saveColor(TagColor.RED);
			}});
		greenColor.addMouseDownHandler(new MouseDownHandler() {
			@Override
			public void onMouseDown(MouseDownEvent event) {
				saveColor(TagColor.GREEN);
			}});
		blueColor.addMouseDownHandler(new MouseDownHandler() {
			@Override
			public void onMouseDown(MouseDownEvent event) {
				saveColor(TagColor.BLUE);
			}});
		yellowColor.addMouseDownHandler(new MouseDownHandler() {
			@Override
			public void onMouseDown(MouseDownEvent event) {
				saveColor(TagColor.YELLOW);
			}});
		pinkColor.addMouseDownHandler(new MouseDownHandler() {
			@Override
			public void onMouseDown(MouseDownEvent event) {
                // The pink anchor saves TagColor.PURPLE.
                saveColor(TagColor.PURPLE);
			}});		
		grayColor.addMouseDownHandler(new MouseDownHandler() {
			@Override
			public void onMouseDown(MouseDownEvent event) {
				saveColor(TagColor.GRAY);
			}});
		
		focusPanel.addKeyDownHandler(new KeyDownHandler() {
			@Override
			public void onKeyDown(KeyDownEvent event) {
				// Key code 27 is Escape; other keys are ignored.
				if (event.getNativeEvent().getKeyCode() == 27) {
					if (null != cancelHandler) {
						cancelHandler.cancel();
					}
				}
			}});

		// Any loss of focus cancels, including a click elsewhere on the page; after a mouse-down
		// save, the blur that follows may also call cancel.
		focusPanel.addBlurHandler(new BlurHandler() {
			@Override
			public void onBlur(BlurEvent event) {
				if (null != cancelHandler) {
					cancelHandler.cancel();
				}					
			}});
		
	}

	public void setSaveHandler(SaveHandler saveHandler) {
		this.saveHandler = saveHandler;
	}

	public void setCancelHandler(CancelHandler cancelHandler) {
		this.cancelHandler = cancelHandler;
	}

	public void focus() {
		focusPanel.setFocus(true);
	}
	
	/**
	 * Does nothing when no save handler is set, so a color picked before setSaveHandler is called
	 * is dropped.
	 */
	private void saveColor(TagColor color) {
		if (null != saveHandler) {
			saveHandler.save(color);
		}
	}
}

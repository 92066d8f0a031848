package com.branovia.vmanage.server.client.widgets.popup;

import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;

/**
 * A watermark is a text that does not consider to be a real text. It's purpose is to show user what she should enter in the field.
 */
public class WatermarkedWrapperedTextBox extends HasWrapperTextBox {
	private static final String DEFAULT_WATERMARKED_STYLE = "watermark";
	
	private String watermarkedText;
	private String styleName;
	
	/**
	 * True while the field shows the watermark text instead of user input.
	 */
	private boolean watermark;
	
	public WatermarkedWrapperedTextBox() {
	}
	
	public WatermarkedWrapperedTextBox(String focusStyle) {
		super(focusStyle);
	}


	/**
	 * Uses the "watermark" style class.
	 */
	public void setWatermarkedText(final String watermarkedText) {
		setWatermarkedText(watermarkedText, DEFAULT_WATERMARKED_STYLE);
	}

	/**
	 * Handlers are added on every call; call once per instance to avoid duplicate handling.
	 */
	public void setWatermarkedText(final String watermarkedText, final String styleName) {
		this.watermarkedText = watermarkedText;
		this.styleName = styleName;
		
		addFocusHandler(new FocusHandler() {
			/* (non-Javadoc)
			 * @see com.google.gwt.event.dom.client.FocusHandler#onFocus(com.google.gwt.event.dom.client.FocusEvent)
			 */
			@Override
			public void onFocus(FocusEvent event) {
				// Removed before clearing so typed text is not shown in the watermark style.
				removeStyleName(styleName);
				
				if (watermark) {
					setText("");
					watermark = false;
				}
			}
		});
		
		addBlurHandler(new BlurHandler() {

			/* (non-Javadoc)
			 * @see com.google.gwt.event.dom.client.BlurHandler#onBlur(com.google.gwt.event.dom.client.BlurEvent)
			 */
			@Override
			public void onBlur(BlurEvent event) {
				enableWatermark();
			}
		});
		
		enableWatermark();
	}

	/**
	 * Shows the watermark text when the field is empty.
	 */
	public void enableWatermark() {
		// Must read the raw text; the overridden getText reports empty while watermarked.
		String text = super.getText();
		
		if (text.length() == 0) {
			addStyleName(styleName);
			setText(watermarkedText);
			
			watermark = true;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.google.gwt.user.client.ui.TextBoxBase#getText()
	 */
	@Override
	public String getText() {
		// Callers see an empty string while the watermark is displayed.
		if (watermark) {
			return "";
		} else {
			return super.getText();
		}
	}
	
}

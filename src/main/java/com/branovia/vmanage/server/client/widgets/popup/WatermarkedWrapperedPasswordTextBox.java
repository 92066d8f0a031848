package com.branovia.vmanage.server.client.widgets.popup;

import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;

/**
 * A watermark is a text that does not consider to be a real text. It's purpose is to show user what she should enter in the field.
 */
public class WatermarkedWrapperedPasswordTextBox extends HasWrapperPasswordTextBox {
	
	private String watermarkedText;
	private String styleName;
	
	/**
	 * True while the field shows the watermark rather than user input.
	 */
	private boolean watermark;
	
	/**
	 * Each call adds another pair of handlers, so calling it more than once stacks them.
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
				// Done before clearing so the watermark style never applies to typed text.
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
		// Uses super.getText because the overridden getText returns empty while the watermark
		// shows.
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
		// Hides the watermark from callers so it is never read as a password value.
		if (watermark) {
			return "";
		} else {
			return super.getText();
		}
	}
}

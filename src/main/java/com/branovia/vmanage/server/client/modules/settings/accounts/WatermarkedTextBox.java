/*
 * Text box that shows a prompt in a given style while it is empty and removes it on focus.
 * setWatermarkedText stores the prompt and style, hooks focus to disableWatermark and blur to
 * enableWatermark, and applies the watermark at once. While the watermark shows, getText returns
 * the prompt, so callers use isWatermarkShown to tell it from real input.
 */
package com.branovia.vmanage.server.client.modules.settings.accounts;

import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.user.client.ui.TextBox;

/**
 * 
 * Watermarked text box.
 * Shows text prompt inside text box when it is empty;
 * hides it on focus.
 *
 */
public class WatermarkedTextBox extends TextBox {

	private String watermarkedText;
	private String styleName;
	
	public void setWatermarkedText(final String watermarkedText, final String styleName){
		this.watermarkedText = watermarkedText;
		this.styleName = styleName;
		
		addFocusHandler(new FocusHandler() {
			
			@Override
			public void onFocus(FocusEvent event) {
				disableWatermark();
			}
		});
		
		addBlurHandler(new BlurHandler() {
			
			@Override
			public void onBlur(BlurEvent event) {
				enableWatermark();
			}
		});
		
		enableWatermark();
	}
	
	public void enableWatermark(){
		String text = getText(); 
		// Text equal to the prompt, ignoring case, counts as empty, so such text gets the
		// watermark style too.
		if (text.length() == 0 || text.equalsIgnoreCase(watermarkedText)){
			addStyleName(styleName);
			setText(watermarkedText);
		}
	}
	
	public void disableWatermark(){
		removeStyleName(styleName);
		// Only text matching the prompt is cleared, so the user's own text survives focus.
		if (getText().equalsIgnoreCase(watermarkedText)){
			setText("");
		}
	}
	
	public boolean isWatermarkShown() {
		// Judges the state by the style name rather than the text, so it depends on the two
		// methods above keeping the style in step.
		return getStyleName().contains(styleName);
	}
}

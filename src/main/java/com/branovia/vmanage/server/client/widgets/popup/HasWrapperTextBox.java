/*
 * Text field that adds a CSS class to a separate wrapper element while the field has focus and
 * removes it on blur, so the surrounding container can be styled. The constructor registers both
 * handlers. They read the wrapper field when each event fires, so setWrapper can be called before
 * or after construction.
 */
package com.branovia.vmanage.server.client.widgets.popup;

import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.user.client.ui.TextBox;

/**
 * In order to be able to style the wrapper from the focus of the field.
 */

public class HasWrapperTextBox extends TextBox{
	public static final String FOCUS_STYLE = "n_window_data_item_input_cont_in_settings_focus";

	private Element wrapper;
	
	public HasWrapperTextBox(){
		this(FOCUS_STYLE);
	}

	public HasWrapperTextBox(final String focusStyle){
		addFocusHandler(new FocusHandler() {
			@Override
			public void onFocus(FocusEvent event) {
				// Until setWrapper is given an element, focus and blur change nothing.
				if (null != wrapper) {
					wrapper.addClassName(focusStyle);
				}
			}
		});

		addBlurHandler(new BlurHandler() {
			@Override
			public void onBlur(BlurEvent event) {
				if (null != wrapper) {
					wrapper.removeClassName(focusStyle);
				}
			}
		});
	}

	public void setWrapper(Element cpuTextBoxWrapper) {
		this.wrapper = cpuTextBoxWrapper;
	}
}

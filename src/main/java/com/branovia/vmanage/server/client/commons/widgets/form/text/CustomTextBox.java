/*
 * Wraps a single-line text box in the labelled form base widget. While the box has focus, its
 * parent element carries a highlight class, and each user change to the value rechecks the
 * required rule. The label text and required flag come from the constructor and are held by the
 * base class.
 */
package com.branovia.vmanage.server.client.commons.widgets.form.text;

import com.google.common.base.Strings;
import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.uibinder.client.UiConstructor;
import com.google.gwt.user.client.ui.TextBox;
import com.branovia.vmanage.server.client.commons.widgets.form.BaseLabeledWidget;

public class CustomTextBox extends BaseLabeledWidget<String> {

	private TextBox textBox = new TextBox();

	@UiConstructor
	public CustomTextBox(String label, boolean isRequired) {
		super(label, isRequired);
		addWidget(textBox);
		addHandlers();
	}

	private void addHandlers() {
		textBox.addFocusHandler(new FocusHandler() {
			@Override
			public void onFocus(FocusEvent event) {
				textBox.getElement().getParentElement()
						.addClassName("n_window_data_item_input_cont_in_settings_focus");
			}
		});

		textBox.addBlurHandler(new BlurHandler() {
			@Override
			public void onBlur(BlurEvent event) {
				textBox.getElement().getParentElement()
						.removeClassName("n_window_data_item_input_cont_in_settings_focus");
			}
		});

		textBox.addValueChangeHandler(new ValueChangeHandler<String>() {
			@Override
			public void onValueChange(ValueChangeEvent<String> event) {
				// The boolean result is discarded; the call is made only for the valid-state
				// update that isValid performs.
				isValid();
			}

		});
	}

	@Override
	public String getValue() {
		return textBox.getText();
	}

	@Override
	public void setValue(String value) {
		// GWT's one-argument setValue fires no ValueChangeEvent, so setting text from code does
		// not rerun isValid.
		textBox.setValue(value);
	}

	public void setLabel(String label) {
		nameLabel.setText(label);
	}

	@Override
	public boolean isValid() {
		// Only required fields change the valid state: empty or null text sets it false and
		// anything else sets it true. Optional fields return true and leave any earlier state
		// unchanged.
		if (isRequired()) {
			if (Strings.isNullOrEmpty(textBox.getText())) {
				setValid(false);
				return false;
			}
			setValid(true);
		}
		return true;
	}

	public void setMaxLength(int maxLength) {
		textBox.setMaxLength(maxLength);
	}

	public void setPlaceHolderText(String text) {
		textBox.getElement().setAttribute("placeHolder", text);
	}

	public void setEnabled(boolean enabled) {
		textBox.setEnabled(enabled);
	}
}

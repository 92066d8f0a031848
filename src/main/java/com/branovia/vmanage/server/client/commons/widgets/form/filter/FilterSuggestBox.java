/*
 * Suggest box with placeholder text and a check that its value matches a known suggestion. A flag
 * records whether the value has changed since the widget was last attached or detached, and
 * isValid uses it together with the suggestions a caller stores through setSuggestions.
 */
package com.branovia.vmanage.server.client.commons.widgets.form.filter;

import com.google.common.base.Strings;
import com.google.gwt.event.logical.shared.AttachEvent;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.ui.SuggestBox;
import com.google.gwt.user.client.ui.SuggestOracle;
import com.google.gwt.user.client.ui.TextBox;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.model.commons.ItemSuggestion;

import java.util.Collection;

/**
 * Combination of SuggestBox and CustomSuggestionDisplay with a place holder
 * text and minimum input length
 * 
 */

public class FilterSuggestBox extends SuggestBox {

	private int minInputLength;
	/**
	 * Used when no length is given; the value is stored and returned by getMinInputLength.
	 */
	private static int DEFAULT_MINIMUM_INPUT_LENGTH = 3;
	private Collection<ItemSuggestion> suggestions;
	private boolean valueChanged;

	public FilterSuggestBox(SuggestOracle oracle) {
		this(DEFAULT_MINIMUM_INPUT_LENGTH, oracle);
	}

	public FilterSuggestBox(int minInputLength, SuggestOracle oracle) {

		super(oracle, new TextBox(), new CustomSuggestionDisplay());
		setMinInputLength(minInputLength);
		setPlaceHolderText(GinInjector.INSTANCE.getMessages().searchPlaceHolder());

		addAttachHandler(new AttachEvent.Handler() {
			@Override
			public void onAttachOrDetach(AttachEvent event) {
				// Attach and detach both reset the flag, so text that has not changed since the
				// box was shown counts as valid.
				valueChanged = false;
			}
		});
		
		addValueChangeHandler(new ValueChangeHandler<String>() {
			@Override
			public void onValueChange(ValueChangeEvent<String> event) {
				valueChanged = true;
			}
		});
	}

	public void setPlaceHolderText(String text) {
		getElement().setAttribute("placeHolder", text);
	}

	public void setMinInputLength(int minInputLength) {
		this.minInputLength = minInputLength;
	}

	public int getMinInputLength() {
		return minInputLength;
	}

	public boolean isValid() {
		String value = getValue();
		// Empty or null text fails; unchanged text passes without checking suggestions.
		if (!Strings.isNullOrEmpty(value)) {
			if (!valueChanged)
				return true;
			
			// Changed text must equal a display string exactly: with suggestions "alpha" and
			// "beta", typed "alp" fails and "alpha" passes; with no suggestions stored, any
			// changed text fails.
			if (suggestions != null) {
				for (ItemSuggestion suggestion : suggestions) {
					if (suggestion.getDisplayString().equals(value)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public void clearValue() {
		setValue("");
	}

	public void setSuggestions(Collection<ItemSuggestion> suggestions) {
		this.suggestions = suggestions;
	}
}

/*
 * Labelled suggest box for forms that flags a required field as invalid when its text is not an
 * accepted suggestion. It wraps a FilterSuggestBox, placed through addWidget, and forwards value,
 * enablement, limit and suggestion calls to it. A committed value change and a chosen suggestion
 * both rerun isValid, so the invalid style follows each edit.
 */
package com.branovia.vmanage.server.client.commons.widgets.form.filter;

import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.uibinder.client.UiConstructor;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.SuggestOracle;
import com.branovia.vmanage.server.client.commons.widgets.form.BaseLabeledWidget;
import com.branovia.vmanage.server.client.model.commons.ItemSuggestion;

import java.util.Collection;

/**
 * SuggestBox Widget with Label and marking for mandatory fields.
 */
public class CustomSuggestBox extends BaseLabeledWidget<String> implements HasEnabled{
	
	private FilterSuggestBox suggestBox; 

	@UiConstructor
	public CustomSuggestBox(SuggestOracle oracle, String label, boolean isRequired){
		super(label, isRequired);
		suggestBox = new FilterSuggestBox(oracle);
		addWidget(suggestBox);
		suggestBox.addValueChangeHandler(new ValueChangeHandler<String>(){

			@Override
			public void onValueChange(ValueChangeEvent<String> event) {
				// Called for its side effect of updating the invalid style; the result is dropped.
				isValid(); 
			}
		});
		suggestBox.addSelectionHandler(new SelectionHandler<SuggestOracle.Suggestion>(){

			@Override
			public void onSelection(SelectionEvent<SuggestOracle.Suggestion> event) {
				isValid();				
			}
		});
	}
	
	@Override
	public String getValue() {
		return suggestBox.getValue();
	}

	@Override
	public void setValue(String value) {
		suggestBox.setValue(value);
	}
	
	@Override
	public boolean isValid() {
		// Optional fields always pass and are never styled; a required field passes only when the
		// inner box's check does, so text typed and not matching a stored suggestion fails and
		// gets the invalid style.
		if (isRequired()) {
			if (!suggestBox.isValid()){
				setValid(false);
				return false;
			}
			else {
				setValid(true);
			}
		}
		return true;
	}
	
	public void clearValue() {	
		suggestBox.clearValue();
	}
	
	public void setLimit(int limit) {
		suggestBox.setLimit(limit);
	}
	
	public void addValueChangeHandler(ValueChangeHandler<String> valueChangeHandler){
		suggestBox.addValueChangeHandler(valueChangeHandler);
	}
	
	public int getMinInputLength() {
		return suggestBox.getMinInputLength();
	}
	
	public void setSuggestions(Collection<ItemSuggestion> suggestions) {
		suggestBox.setSuggestions(suggestions);
	}

	@Override
	public boolean isEnabled() {
		return suggestBox.isEnabled();
	}

	@Override
	public void setEnabled(boolean enabled) {
		suggestBox.setEnabled(enabled);
	}
}

/*
 * Builds an inclusion column from functions supplied by the caller. The values function given to
 * the first constructor drives filtering. The single-value function set through setValueProvider
 * drives getStringValue.
 */
package com.branovia.vmanage.server.client.model;

import com.google.common.base.Function;

public class InclusionColumnConfigurationImpl<T> extends InclusionColumnConfiguration<T> {
	private Function<T, String> valueProvider;
	private Function<T, String[]> valuesProvider;
	
	public InclusionColumnConfigurationImpl(String key, String label,
			Boolean defaultState, int defaultPosition, int defaultWidth, Function<T, String[]> valuesProvider) {
		super(key, label, defaultState, defaultPosition, defaultWidth);
		// Only this constructor stores a values provider; the other constructor leaves it null.
		this.valuesProvider = valuesProvider;
	}
	public InclusionColumnConfigurationImpl(String key, String label,
			Boolean state, Boolean defaultState, int position, int defaultPosition,
			Boolean sorting, int defaultWidth) {
		super(key, label, state, defaultState, position, defaultPosition, sorting, defaultWidth);
	}

	public Function<T, String> getValueProvider() {
		return valueProvider;
	}

	public void setValueProvider(Function<T, String> valueProvider) {
		this.valueProvider = valueProvider;
	}


	@Override
	public String getStringValue(T object) {
		return valueProvider.apply(object);
	}


	@Override
	public boolean hasStringValue() {
		// True only after setValueProvider has been called with a non-null function.
		return valueProvider != null;
	}


	public CColumnConfiguration<T> duplicate() {
		// The copy is built from the key, label, current and default state and position, sorting
		// and default width, and then gets the current width; no value providers are passed to it.
		CColumnConfiguration<T> duplicate = new InclusionColumnConfigurationImpl<T>(this.getKey(), this.getLabel(), this.getState(), this.getDefaultState(),
				this.getPosition(), this.getDefaultPosition(), this.getSorting(), this.getDefaultWidth());
		duplicate.setWidth(this.getWidth());
		return duplicate;
	}
	@Override
	public Function<T, String[]> getValuesProvider() {
		return valuesProvider;
	}
	
}

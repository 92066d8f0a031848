/*
 * Makes an inclusion column whose row objects supply their own cells: every value is looked up on
 * the row by the column's key through ColumnValueProvider. The multi-value path
 * (getValuesProvider, used by the inherited filter) and the single-value path (getValueProvider
 * and getStringValue) both query the row with getKey(), so one key ties the column to one field of
 * each row.
 */
package com.branovia.vmanage.server.client.model;

import com.google.common.base.Function;
import com.branovia.vmanage.server.shared.ColumnValueProvider;

import javax.annotation.Nullable;

public class InclusionSmartColumnConfigurationImpl<T extends ColumnValueProvider> extends InclusionColumnConfiguration<T> {
	
	public InclusionSmartColumnConfigurationImpl(String key, String label,
			Boolean defaultState, int defaultPosition, int defaultWidth) {
		super(key, label, defaultState, defaultPosition, defaultWidth);
	}
	public InclusionSmartColumnConfigurationImpl(String key, String label,
			Boolean defaultState, int defaultPosition, int defaultWidth,
			int minWidth) {
		super(key, label, defaultState, defaultPosition, defaultWidth, minWidth);
	}
	public InclusionSmartColumnConfigurationImpl(String key, String label,
			String labelImageHtml, Boolean defaultState, int defaultPosition,
			int defaultWidth) {
		super(key, label, labelImageHtml, defaultState, defaultPosition, defaultWidth);
	}
	public InclusionSmartColumnConfigurationImpl(String key, String label,
			String labelImageHtml, Boolean defaultState, int defaultPosition,
			int defaultWidth, int minWidth) {
		super(key, label, labelImageHtml, defaultState, defaultPosition, defaultWidth, minWidth);
	}
	public InclusionSmartColumnConfigurationImpl(String key, String label,
			String labelImageHtml, Boolean defaultState, int defaultPosition,
			int defaultWidth, int minWidth, boolean autoExpandable) {
		super(key, label, labelImageHtml, defaultState, defaultPosition, defaultWidth, minWidth, autoExpandable);
	}
	
	
	@Override
	public Function<T, String[]> getValuesProvider() {
		// A new Function is created on each call; it reads getKey() when it is applied, not when
		// it is created.
		return new Function<T, String[]>() {

			public String[] apply(@Nullable T object) {
				// A null row yields null, so no lookup is made on it.
				return object == null ? null : object.getColumnValues(getKey());
			}
		};
	}


	@Override
	public Function<T, String> getValueProvider() {
		return new Function<T, String>() {

			public String apply(@Nullable T object) {
				// Like the multi-value provider, this maps a null row to null.
				return object == null ? null : object.getColumnValue(getKey());
			}
		};
	}


	@Override
	public String getStringValue(T object) {
		// Unlike the provider above, this calls the row directly, so the row must not be null.
		return object.getColumnValue(getKey());
	}


	@Override
	public boolean hasStringValue() {
		// Always true, because every row type here can answer getColumnValue for any key.
		return true;
	}


	public CColumnConfiguration<T> duplicate() {
		// The copy is built from the key, label, state, positions, sorting and default width, and
		// then gets the current width.
		CColumnConfiguration<T> duplicate = new InclusionColumnConfigurationImpl<T>(this.getKey(), this.getLabel(), this.getState(), this.getDefaultState(),
				this.getPosition(), this.getDefaultPosition(), this.getSorting(), this.getDefaultWidth());
		duplicate.setWidth(this.getWidth());
		return duplicate;
	}
	
	
}

/*
 * Defines a table column whose cells may hold several string values per row, and whose filter
 * keeps a row when those values match the column's filter values. Concrete subclasses only decide
 * how a row becomes its string array, through getValuesProvider. getFilter joins the two: each
 * isValid call reads the column's current filter values, gets the row's values from the provider,
 * and passes both with the column's multi-value matcher to FilteringProcessor.isValid. The
 * constructors mostly fill in defaults and forward to the parent configuration.
 */
package com.branovia.vmanage.server.client.model;

import com.google.common.base.Function;
import com.branovia.vmanage.server.client.controllers.Filter;
import com.branovia.vmanage.server.shared.filter.FilteringProcessor;

public abstract class InclusionColumnConfiguration<T> extends CColumnConfiguration<T> {

	public InclusionColumnConfiguration(String key, String label, Boolean defaultState, int defaultPosition, int defaultWidth) {
		this(key, label, "", defaultState, defaultPosition, defaultWidth);
	}
	
	public InclusionColumnConfiguration(String key, String label, Boolean defaultState, int defaultPosition, int defaultWidth, int minWidth) {
		this(key, label, "", defaultState, defaultPosition, defaultWidth, minWidth);
	}

	public InclusionColumnConfiguration(String key, String label, String labelImageHtml, Boolean defaultState, int defaultPosition, int defaultWidth) {
		// Without an explicit minimum width, the column gets a minimum width of 50.
		this(key, label, labelImageHtml, defaultState, defaultPosition, defaultWidth, 50);
	}
	
	public InclusionColumnConfiguration(String key, String label, String labelImageHtml, Boolean defaultState, int defaultPosition, int defaultWidth, int minWidth) {
		// defaultState and defaultPosition are each passed twice, so a column built this way
		// starts at its default state and position.
		super(key, label, labelImageHtml, 
				defaultState, 
				defaultState,
			    defaultPosition,
			    defaultPosition, 
			    null,
			    defaultWidth, 
			    minWidth);
	}
	
	public InclusionColumnConfiguration(String key, String label, String labelImageHtml, Boolean defaultState, int defaultPosition, int defaultWidth, int minWidth, boolean autoExpandable) {
		super(key, label, labelImageHtml, 
				defaultState, 
				defaultState,
			    defaultPosition,
			    defaultPosition, 
			    null,
			    null, null,
			    defaultWidth, 
			    defaultWidth, 
			    minWidth, autoExpandable);
	}

	
	/**
	 * Takes current and default values separately, so a configuration can be rebuilt with state,
	 * position and sorting that differ from its defaults.
	 */
	public InclusionColumnConfiguration(String key, String label, Boolean state, Boolean defaultState, int position, int defaultPosition, Boolean sorting, int defaultWidth) {
		super(key, label, state, defaultState, position, defaultPosition, sorting, defaultWidth);
	}


	@Override
	public Filter<T> getFilter(String filterString,
			final String[] filterValues) {
		Filter<T> filter = new Filter<T>() {
			// The filter values are read from the column on every isValid call, not captured when
			// the filter is created, so rows are tested against whatever getFilterValues returns
			// at that moment.
			public boolean isValid(T value) {
				String[] filterValues = getFilterValues();
				String[] installedVms = getValuesProvider().apply(value);
				return FilteringProcessor.isValid(filterValues, installedVms, getMultiValueFilterMatcher());
			}
		};
		return filter;

	}
	
	public abstract Function<T, String[]> getValuesProvider();
}

/*
 * Builds the value list for a column's filter menu. It counts how often each string value occurs
 * across the elements and adds a "blanks" entry for elements with no values. Each entry is marked
 * checked from the column configuration's current filter values.
 */
package com.branovia.vmanage.server.client.controllers;

import com.google.common.base.Function;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.model.CColumnConfiguration;
import com.branovia.vmanage.server.client.widgets.FilterMenuHeader;
import com.branovia.vmanage.server.client.widgets.popup.FilterValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class InclusionFilterHandler<T> implements FilterMenuHeader.FilterMenuHandler {

	protected CColumnConfiguration<T> columnConfig;
	protected Function<T, String[]> valuesFunction;

	public InclusionFilterHandler(CColumnConfiguration<T> columnConfig,
			Function<T, String[]> valuesFunction) {
		this.columnConfig = columnConfig;
		this.valuesFunction = valuesFunction;
	}

	@Override
	public FilterValue[] getFilterValues() {
		Map<String, Integer> existingStrings = new HashMap<String, Integer>();
		int blanksCount = 0;
		List<T> list = getElementList();
		for (T element : list) {
			String[] values = valuesFunction.apply(element);
			// A null or empty value array counts once as a blank.
			if (values == null || values.length <= 0) {
				blanksCount++;
			} else {
				// Values repeated within one element are each counted; for example, {"a","a"} adds
				// 2 to "a".
				for (String value : values) {
					if (existingStrings.containsKey(value)) {
						existingStrings.put(value,
								existingStrings.get(value) + 1);
					} else {
						existingStrings.put(value, 1);
					}
				}
			}
		}
		List<FilterValue> filterValues = new ArrayList<FilterValue>();
		// Entries follow HashMap iteration order, with no sorting, and the blanks entry always
		// comes last.
		for (Map.Entry<String, Integer> entry : existingStrings.entrySet()) {
			String key = entry.getKey();
			FilterValue filterValue = new FilterValue();
			filterValue.setValue(key);
			filterValue.setCount(entry.getValue());
			setChecked(filterValue);
			filterValues.add(filterValue);
		}
		if (blanksCount > 0) {
			FilterValue filterValue = new FilterValue();
			// Blanks use the empty string as their value with a localized label, so they are
			// checked only when the configured filter values include "".
			filterValue.setValue("");
			filterValue.setLabel(GinInjector.INSTANCE.getMessages()
					.columnFilterBlanks());
			filterValue.setCount(blanksCount);
			setChecked(filterValue);
			filterValues.add(filterValue);
		}
		return filterValues.toArray(new FilterValue[filterValues.size()]);
	}

	private void setChecked(final FilterValue filterValue) {
		// A null filter list means no filter is set, so every value is checked. Otherwise only
		// listed values are checked; for example, with ["x"], "x" is checked and "y" is not.
		if (columnConfig.getFilterValues() == null) {
			filterValue.setChecked(true);
		} else if (columnConfig.getFilterValues() != null
				&& Arrays
						.asList(columnConfig.getFilterValues())
						.contains(
								filterValue.getValue())) {
			filterValue.setChecked(true);
		} else {
			filterValue.setChecked(false);
		}
	}

	protected abstract List<T> getElementList();

}

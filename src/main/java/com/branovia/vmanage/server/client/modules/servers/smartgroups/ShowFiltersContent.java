/*
 * Builds the list of active table filters shown in a popup and turns raw filter values into
 * readable text. setFilters clears the panel and adds one FilterRow for each column with a filter
 * string or filter values, then one for a non-empty text search. getPrettyFilterName takes a raw
 * value and its column key and returns display text, using the VMs table controller for labels.
 * The clear link hides the smart groups popup and then clears the table's filters.
 */
package com.branovia.vmanage.server.client.modules.servers.smartgroups;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.controllers.MainLayoutController;
import com.branovia.vmanage.server.client.model.CColumnConfiguration;
import com.branovia.vmanage.server.client.model.CVm;
import com.branovia.vmanage.server.client.widgets.MainLayout;

import java.util.List;

public class ShowFiltersContent extends Composite {

    /**
     * Raw marker for a blank value; tag filters pair two values, so their blank form is two
     * markers joined by a comma.
     */
    private static String blanksFilterValue = "null";
    private static String tagsBlanksFilterValue = blanksFilterValue + ","
	    + blanksFilterValue;

    interface MyUiBinder extends UiBinder<Widget, ShowFiltersContent> {
    }

    private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

    @UiField
    protected HTMLPanel filterList;

    @UiField
    Anchor clearFilters;

    public ShowFiltersContent() {
	initWidget(uiBinder.createAndBindUi(this));
	clearFilters.addClickHandler(new ClickHandler() {
	    @Override
	    public void onClick(ClickEvent event) {
		// The popup is hidden first, then the table's filters are cleared.
		GinInjector.INSTANCE.getSmartGroupsController().hidePopup();
		GinInjector.INSTANCE.getVmsTableController().clearFilters();
	    }
	});
    }

    private void setDebugIds() {
	MainLayout.setDebugId(clearFilters,
		"serversTab_serversTable_clearFilters");
    }

    public void setFilters(List<CColumnConfiguration<CVm>> filteredColumns,
	    MainLayoutController.VmsFilter cvmFilter) {
	setDebugIds();
	filterList.clear();
	// A column with a filter string shows that string, formatted as a date when the column has a
	// date filter value; otherwise its filter values are joined with ", ". Columns with neither
	// get no row.
	for (CColumnConfiguration<CVm> row : filteredColumns) {
	    if (row.getFilterString() != null) {
		filterList.add(new FilterRow(row.getLabel(), row
			.getDateFilterValue() != null ? GinInjector.INSTANCE
			.getSmartGroupsController().getPrettyDateFilter(
				row.getFilterString()) : row.getFilterString()));
	    } else {
		if (row.getFilterValues() != null) {
		    StringBuilder filter = new StringBuilder();
		    for (String v : row.getFilterValues()) {
			v = getPrettyFilterName(v, row.getKey());
			if (filter.length() != 0) {
			    filter.append(", ");
			}
			filter.append(v);
		    }
		    filterList
			    .add(new FilterRow(row.getLabel(), filter.toString()));
		}
	    }
	}
	// The text search is added last and only when it is non-empty.
	if (cvmFilter != null && !Strings.isNullOrEmpty(cvmFilter.getFilterString())) {
	    filterList.add(new FilterRow("Textual Search", cvmFilter.getFilterString()));
	}
    }

    public static String getPrettyFilterName(String filter, String key) {
	if (filter.contains(":")) {
	    StringBuilder fixedFilter = new StringBuilder();
	    // More than one colon means a list of comma-separated "key:value" parts. For "a:x,b:y" the
	    // parts give "x" then " (y)", so the result is "x (y)"; the last part is wrapped in
	    // brackets.
	    if (filter.split(":").length > 2) {
		String[] dynamicArray = filter.split(",");
		for (int i = 0; i < dynamicArray.length; i++) {
		    String[] filterArray = dynamicArray[i].split(":");
		    if (i != 0) {
			fixedFilter.append(" ");
		    }
		    // A part containing the blank marker followed by another such part writes "(Blanks)"
		    // and stops the loop.
		    if (dynamicArray[i].contains(blanksFilterValue)
			    && i + 1 < dynamicArray.length
			    && dynamicArray[i + 1].contains(blanksFilterValue)) {
			fixedFilter.append("(Blanks)");
			break;
		    } else {
			if ((i + 1) == dynamicArray.length) {
			    fixedFilter.append("(").append(filterArray[1])
				    .append(")");
			} else {
			    fixedFilter.append(filterArray[1]);
			}
		    }
		}
	    } else {
		String[] filterArray = filter.split(":");
		// A single "key:value" shows only the value, turned into a camel-case label.
		fixedFilter.append(GinInjector.INSTANCE.getVmsTableController()
			.getLabelInCamelCase(filterArray[1]));
	    }
	    // For the status column the pretty status name is appended to the text built so far, not
	    // swapped in for it.
	    if (key
		    .equals("status")) {
		fixedFilter
			.append(GinInjector
				.INSTANCE
				.getVmsTableController()
				.getSerevrStatusToPretyName(fixedFilter.toString()));
	    }
	    return fixedFilter.toString().replace("vlink", "Branovia");
	} else {
	    // Values without a colon are mapped by column key; unknown keys return the value
	    // unchanged.
	    if (key.equals("vlinkStatus")) {
		return GinInjector
			.INSTANCE
			.getVmsTableController()
			.getServerManagedToPrettyName(
				filter);
	    } else if ("source,tagName"
		    .equals(key)) {
		// For tags the paired blank marker shows as "(Blanks)".
		return filter.equals(tagsBlanksFilterValue) ? "(Blanks)"
			: getPrettyTagName(filter);
	    } else {
		return filter;
	    }
	}
    }

    /**
     * Tags starting with "BRANOVIA" show only the part after the first comma; other tags show
     * "source:name".
     */
    private static String getPrettyTagName(String filter) {
	if (filter.startsWith("BRANOVIA")) {
	    // "BRANOVIA,web" gives "web"; with no comma indexOf returns -1, so the whole string is
	    // returned.
	    return filter.substring(filter.indexOf(",") + 1, filter.length());
	} else {
	    // "aws,env" gives "aws:env"; every comma is replaced, not just the first.
	    return filter.replace(",", ":");
	}

    }
}

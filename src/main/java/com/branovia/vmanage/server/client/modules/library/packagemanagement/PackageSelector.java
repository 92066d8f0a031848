/*
 * Shows a clickable, filterable list of string options for one Tool, taken from a multimap given
 * at construction. setAgentId rebuilds the list and resets the stored choice, and a click reports
 * the value to the listener and records its index. getSelectedIndex reads that stored index, and
 * validValues holds exactly the labels shown.
 */
package com.branovia.vmanage.server.client.modules.library.packagemanagement;

import com.google.common.collect.ArrayListMultimap;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.vmanage.server.shared.Tool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PackageSelector extends Composite {

	interface Binder extends UiBinder<Widget, PackageSelector> {
	}

	private static final Binder binder = GWT.create(Binder.class);

	@UiField protected VerticalPanel selectorPanel;
	private SelectionListener selectionListener;
	/**
	 * Each Tool maps to an ordered list of options; recorded indexes point into this full list,
	 * not into the filtered list that is shown.
	 */
	private ArrayListMultimap<Tool, String> options;
	/**
	 * Holds the index of the last clicked option for each tool; setAgentId removes the entry, so a
	 * rebuild forgets the earlier click.
	 */
	private Map<Tool, Integer> selectedOptionIndex = new HashMap<>();
	private String optionsStyle;
	private List<String> validValues;


	public interface SelectionListener {
		void onValueSelected(String value);

		void onValueDeleted();
	}

	public PackageSelector(final ArrayListMultimap<Tool, String> options, final String optionsStyle) {
		initWidget(binder.createAndBindUi(this));
		this.options = options;
		this.optionsStyle = optionsStyle;
		this.validValues = new ArrayList<String>();
	}

	public void setSelectionListener(final SelectionListener selectionListener) {
		this.selectionListener = selectionListener;
	}

	public List<String> getValidValues() {
		return validValues;
	}


	/**
	 * The listener must be set first, because onValueDeleted is called without a null check. A
	 * null filter keeps every option; otherwise matching is a case-insensitive substring test on
	 * trimmed text, so filter " Tom " keeps "tomcat-8" and drops "jetty".
	 */
	public void setAgentId(final Tool tool,final String filter) {
		selectorPanel.clear();
		selectionListener.onValueDeleted();
		selectedOptionIndex.remove(tool);
		validValues.clear();

		List<String> values = this.options.get(tool);
		for (String serviceName : values) {
			if ( (filter != null) && !(serviceName.trim().toLowerCase().contains(filter.trim().toLowerCase())) ) {
				continue;
			}
			addValue(tool,serviceName);
		}
	}

	/**
	 * Each label swaps to the highlight style on mouse over and back to the base style on mouse
	 * out, which replaces any other style set on it.
	 */
	private void addValue(final Tool tool,final String value) {
		final Label label = new Label(value);
		label.setStyleName(optionsStyle);
		label.setTitle(value);
		label.addMouseOverHandler(new MouseOverHandler() {

			@Override
			public void onMouseOver(MouseOverEvent event) {
				label.setStyleName(optionsStyle +" package_selection_menu_selected_item");

			}
		});
		label.addMouseOutHandler(new MouseOutHandler() {

			@Override
			public void onMouseOut(MouseOutEvent event) {
				label.setStyleName(optionsStyle);

			}
		});
		label.addClickHandler(new ClickHandler() {

			@Override
			public void onClick(ClickEvent event) {
				if (null != selectionListener) {
					selectionListener.onValueSelected(value);
					// indexOf gives the first match, so if the same value appears twice the stored
					// index is the earlier one.
					selectedOptionIndex.put(tool, options.get(tool).indexOf(value));
				}
			}
		});

		selectorPanel.add(label);
		validValues.add(value);

	}

	/**
	 * Once the tool has a recorded click, this returns that index whatever value is passed;
	 * otherwise it returns the value's position in the full list, or -1 if the value is absent.
	 */
	public int getSelectedIndex(final Tool tool,String value) {
		if (!selectedOptionIndex.containsKey(tool)) {
			return options.get(tool).indexOf(value);
		} else {
			return selectedOptionIndex.get(tool);
		}
	}



}

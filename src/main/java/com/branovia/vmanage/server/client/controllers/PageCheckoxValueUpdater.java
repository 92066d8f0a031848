/*
 * Keeps a table's select-all header checkbox, its multi-selection model and a "select all pages"
 * mode in step, and reports each change to a HasSelectAllPanel. When the header changes, update
 * selects or clears either the visible page or the whole list, redraws, and reports the count. Row
 * selection changes come back through the selection-change handler, which re-syncs the header and
 * may leave all-pages mode. While that mode is on, shouldBeSelected counts every entity as
 * selected unless its id is in blackList; otherwise it asks the selection model. Elements are cast
 * to CBaseEntity to read their ids.
 */
package com.branovia.vmanage.server.client.controllers;

import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.user.cellview.client.AbstractCellTable;
import com.google.gwt.view.client.MultiSelectionModel;
import com.google.gwt.view.client.SelectionChangeEvent;
import com.branovia.vmanage.server.client.model.CBaseEntity;
import com.branovia.vmanage.server.client.widgets.CheckboxHeader;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PageCheckoxValueUpdater<T> implements ValueUpdater<Boolean> {
	
	public interface HasSelectAllPanel {
		void updateSelectAllPanel(boolean checked, int selected, int count, boolean allPages);
		void updateSelectAllPanel(boolean checked, int selected, boolean allPages);
	}
	
	/**
	 * Ids that shouldBeSelected treats as not selected while all-pages mode is on; cleared
	 * whenever selectAll leaves that mode, and by reset.
	 */
	private Set<Long> blackList = new HashSet<Long>();
	private Set<Long> whiteList = new HashSet<Long>();
	
	private AbstractCellTable<T> table;
	private MultiSelectionModel<T> selectionModel;
	private CheckboxHeader selectAllHeader;
	private List<T> list;
	private HasSelectAllPanel hasSelectAllPanel;
	
	/**
	 * True when every row of the list counts as selected, not only the rows on the visible page.
	 */
	private boolean selectAllPages;
	
	public PageCheckoxValueUpdater(AbstractCellTable<T> table, 
			final MultiSelectionModel<T> selectionModel, 
			final CheckboxHeader selectAllHeader,
			final List<T> list,
			HasSelectAllPanel panel) {
		this.table = table;
		this.selectionModel = selectionModel;
		this.selectAllHeader = selectAllHeader;
		this.list = list;
		this.hasSelectAllPanel = panel;
		
		selectionModel.addSelectionChangeHandler(new SelectionChangeEvent.Handler() {
			@SuppressWarnings("unchecked")
			@Override
			public void onSelectionChange(SelectionChangeEvent event) {
				// Sync the header first, which can itself turn all-pages mode off when the visible
				// page is no longer fully selected.
				updateSelectAllButtonState();
				if(selectAllPages && !selectAllHeader.getValue()) {
					Object obj = event.getSource();
					System.out.println(obj);
					Set<T> slected = selectionModel.getSelectedSet();
					// Any list element missing from the selected set drops all-pages mode;
					// selected ones lose their blackList entry.
					for(T val : list) {
						CBaseEntity entity = (CBaseEntity)val;
						if(slected.contains(val)) {
							blackList.remove(entity.getId());
						}else {
							selectAllPages = false;
						}
					}
					
					System.out.println(blackList);
				}
			}
		});
	}
	
	@Override
	public void update(Boolean value) {
		updateSelectAllButtonState(value);
		// Checking selects only the visible page, while unchecking clears across the whole list.
		if(value) {
			selectAll(value, false);
		}else {
			selectAll(value, true);
		}
	}
	
	public void updateSelectAllButtonState() {
		updateSelectAllButtonState(isSelectedAllVisible());
	}
	
	public void selectAll(boolean value, boolean allPages) {
		// True only when value equals allPages: update(true) calls selectAll(true, false), which
		// gives false, and update(false) calls selectAll(false, true), which also gives false.
		selectAllPages = allPages == value;
		
		if(!selectAllPages) {
			blackList.clear();
		}
		
		List<T> elements = null;
		if(allPages) {
			elements = list;
		}else {
			elements = table.getVisibleItems();
		}
		
		for(T entry: elements) {
			selectionModel.setSelected(entry, value);
		}
		
		// Clearing after a deselect also drops selected items outside elements, for example rows
		// on other pages.
		if(!value) 
			selectionModel.clear();
		
		table.redraw();
		
		// Counts the visible rows when only the page was targeted, and the whole list otherwise.
		hasSelectAllPanel.updateSelectAllPanel(value, getSelectedCount(!allPages), selectAllPages);
	}
	
	private int getSelectedCount(boolean onlyVisible) {
		List<T> elements = null;
		if(onlyVisible) {
			elements = table.getVisibleItems();
		}else {
			elements = list;
		}
			
		int i = 0;
		for(T e: elements) {
			if(selectionModel.isSelected(e)) {
				i++;
			}
		}
		
		return i;
	}
	
	/**
	 * The header is optional; a redraw happens only when its value actually changes, and
	 * unchecking it ends all-pages mode.
	 */
	private void updateSelectAllButtonState(boolean currentStates) {
		if (null != selectAllHeader) {
			if (selectAllHeader.getValue().booleanValue() != currentStates) {
				selectAllHeader.setValue(currentStates);
				if (!currentStates && selectAllPages) {
					selectAllPages = currentStates;
				}
				table.redraw();
			}
		}
		// Counts the whole list once the selected set is as large as the list; otherwise counts
		// only the visible rows.
		hasSelectAllPanel.updateSelectAllPanel(currentStates, getSelectedCount(!isSelectedAll()), selectAllPages);
	}
	
	private boolean isSelectedAllVisible() {
		if (list == null || list.isEmpty()) {
			return false;
		}

		for (T e : table.getVisibleItems()) {
			if (!selectionModel.isSelected(e)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Compares sizes only: with 10 list items and 10 selected objects it returns true, and an
	 * empty or null list gives false.
	 */
	private boolean isSelectedAll() {
		if (list == null || list.isEmpty()) {
			return false;
		}

		if ((null != selectionModel.getSelectedSet() && selectionModel
				.getSelectedSet().size() == list.size())) {
			return true;
		}
		return false;
	}
	
	@SuppressWarnings("unchecked")
	public boolean shouldBeSelected(T obj) {
		CBaseEntity entity = (CBaseEntity)obj;
		if(selectAllPages && !blackList.contains(entity.getId())) { //not in black list
			return true;
		}
		if(!selectAllPages && selectionModel.isSelected(obj)) { //in this set
			return true;
		}
		return false;
	}

	public Set<Long> getBlackList() {
		return blackList;
	}

	public Set<Long> getWhiteList() {
		return whiteList;
	}
	
	public boolean isSelectAllPages() {
		return selectAllPages;
	}
	
	/**
	 * Clears both id sets and leaves all-pages mode without touching the selection model.
	 */
	public void reset() {
		blackList.clear();
		whiteList.clear();
		selectAllPages = false;
	}
}

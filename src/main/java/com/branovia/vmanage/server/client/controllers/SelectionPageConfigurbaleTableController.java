/*
 * Adds checkbox-based multi-row selection to a paged, configurable cell table and turns that
 * selection into a JSON id filter. The constructor builds a MultiSelectionModel keyed by entity
 * id. It gives the table itself a NoSelectionModel, so clicking a row selects nothing and only the
 * checkbox column changes the selection. addSelectionColumn creates the value updater and the
 * select-all header. Members that use the updater without a null check therefore need that method
 * to have run first. Each change to the model refreshes the select-all state and then calls the
 * updateSelection hook.
 */
package com.branovia.vmanage.server.client.controllers;

import com.google.gwt.cell.client.FieldUpdater;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.cellview.client.AbstractCellTable;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.cell.client.CheckboxCell;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.view.client.MultiSelectionModel;
import com.google.gwt.view.client.NoSelectionModel;
import com.google.gwt.view.client.ProvidesKey;
import com.google.gwt.view.client.SelectionChangeEvent;
import com.branovia.model.shared.ClientTable;
import com.branovia.vmanage.server.client.model.CBaseEntity;
import com.branovia.vmanage.server.client.model.JSONQueryFilter;
import com.branovia.vmanage.server.client.widgets.CheckboxHeader;
import com.branovia.vmanage.server.client.widgets.SelectionModelLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class SelectionPageConfigurbaleTableController<T extends CBaseEntity> 
									extends PageConfigurableTableController<T> {

	/**
	 * Width in pixels of the checkbox column.
	 */
	private final static int CHECK_COLUMN_SIZE = 45;
	/**
	 * Keyed by getId, so a reloaded object with the same id counts as the same selected row.
	 */
	private MultiSelectionModel<T> selectionModel;
	
	protected CheckboxHeader selectAllHeader;
	
	/**
	 * Null until addSelectionColumn runs, which is why selectAll and updateSelectAllButtonState
	 * check it first.
	 */
	protected PageCheckoxValueUpdater<T> checkoxValueUpdater;

	/**
	 * JSON key under which the id filter is placed.
	 */
	private static final String FILTER_QUERY_ID = "id";

	/**
	 * Uses the inherited default refresh period.
	 */
	public SelectionPageConfigurbaleTableController(final AbstractCellTable<T> table, EventBus eventBus, 
			ClientTable clientTable, Class<T> type){
		this(table, eventBus, clientTable, type, REFRESH_SCHEDULER_IN_MILIS);
	}


	public SelectionPageConfigurbaleTableController(final AbstractCellTable<T> table, EventBus eventBus,
			ClientTable clientTable, Class<T> type, Integer timeoutCycle) { 
		super(table, clientTable, type, timeoutCycle);
		// Runs before selectionModel is assigned, so an override must not touch the selection
		// model.
		setupEventBusHandlers(eventBus);
		selectionModel =  new MultiSelectionModel<T>(new ProvidesKey<T>() {

			@Override
			public Object getKey(T item) {
				return item.getId();
			}
		});
		selectionModel.addSelectionChangeHandler(new SelectionChangeEvent.Handler() {

			@Override
			public void onSelectionChange(SelectionChangeEvent event) {
				updateSelectAllButtonState();
				updateSelection();
			}
		});
		// With no selection on row clicks, the checkbox field updater is the only path into
		// selectionModel.
		NoSelectionModel<T> noSelectionModel = new NoSelectionModel<>();
		table.setSelectionModel(noSelectionModel);
	}

	protected void updateSelection(){
		//base implementation does nothing
	};
	
	/**
	 * Selects every row across all pages through the updater, with both flags set to true.
	 */
	protected void initSelectAllButtonHandler() {
		getLayout().addSelectAbsoluteAllButtonHandler(new ClickHandler() {

			@Override
			public void onClick(ClickEvent event) {
				selectAll(true, true);
			}
		});
	}
	
	private void selectAll(boolean selected, boolean absoluteAll){
		if(null != checkoxValueUpdater){
			checkoxValueUpdater.selectAll(selected, absoluteAll);
		}
	}
	
	private void updateSelectAllButtonState(){
		if(null != checkoxValueUpdater){
			checkoxValueUpdater.updateSelectAllButtonState();
		}
	}

	protected void addSelectionColumn() {
		Column<T, Boolean> checkColumn = new Column<T, Boolean>(new CheckboxCell(true, false)) {
			@Override
			public Boolean getValue(T object) {
				// The checked state comes from the updater rather than straight from
				// selectionModel.
				return checkoxValueUpdater.shouldBeSelected(object);
			}
		};
		checkColumn.setFieldUpdater(new FieldUpdater<T, Boolean>() {
			@Override
			public void update(int index, T object, Boolean value) {
				selectionModel.setSelected(object, value);
				// Unchecking a row while all pages are selected makes the updater recompute the
				// select-all state.
				if (!value && checkoxValueUpdater.isSelectAllPages()){
					checkoxValueUpdater.updateSelectAllButtonState();
				}
			}
		});

		// Header checkbox cell created with both flags false.
		CheckboxCell checkboxCell = new CheckboxCell(false, false);
		selectAllHeader = new CheckboxHeader(checkboxCell, false);
		
		// The updater shares the table, model, header and row list. The two-argument panel
		// overload fills in the total from the pager display's row count.
		checkoxValueUpdater = new PageCheckoxValueUpdater<T>(
				baseTable, selectionModel, selectAllHeader, list, 
				new PageCheckoxValueUpdater.HasSelectAllPanel() {
					@Override
					public void updateSelectAllPanel(boolean visible, int selectedCount, 
														int allCount, boolean selectAllPages) {
						getLayout().updateSelectAllPanel(visible, selectedCount, allCount, selectAllPages);
					}

					@Override
					public void updateSelectAllPanel(boolean visible, int selectedCount,
							boolean selectAllPages) {
						getLayout().updateSelectAllPanel(visible, selectedCount, 
								getPager().getDisplay().getRowCount(), selectAllPages);
					}
				}
				);
		selectAllHeader.setUpdater(checkoxValueUpdater);
		checkColumn.setHorizontalAlignment(
				HasHorizontalAlignment.ALIGN_CENTER);
		
		baseTable.addColumn(checkColumn, selectAllHeader);

		baseTable.setColumnWidth(checkColumn, CHECK_COLUMN_SIZE, Style.Unit.PX);
	}
	
	/**
	 * With a null singleId, it collects the selected ids and removes each entry through the
	 * iterator. When all pages are selected, no ids are kept, so the method falls back to
	 * buildJSONQueryFilter. Selected ids 4 and 9 give {"id":{"$in":[4,9]}}. A singleId of 7 leaves
	 * the selection untouched and gives {"id":{"$in":[7]}}.
	 */
	public JSONQueryFilter getSelectionModelFilter(Long singleId){
		List<Long> ids = new ArrayList<Long>();
		if (singleId == null) {
			//clear previous selections
			for(Iterator<T> iterator = selectionModel.getSelectedSet().iterator(); iterator.hasNext();) { 
				T selection = iterator.next();
				if (!checkoxValueUpdater.isSelectAllPages()){
					ids.add(selection.getId());
				}
				iterator.remove();
			}
		} else {
			ids.add(singleId);
		}
		return getJSONQueryFilter(ids);
	}
	
	/**
	 * An empty id list returns whatever the inherited buildJSONQueryFilter builds, instead of an
	 * id filter.
	 */
	private JSONQueryFilter getJSONQueryFilter(List<Long> ids){
		JSONQueryFilter jsonQueryFilter = new JSONQueryFilter();
		if (!ids.isEmpty()) {
			JSONObject filter = new JSONObject();
			filter.put(FILTER_QUERY_ID, getJsonSelectionFilter("$in",ids));
			jsonQueryFilter.setJsonFilter(filter.toString());
		} else {
			jsonQueryFilter = buildJSONQueryFilter(); 
		}
		return jsonQueryFilter;
	}
	
	/**
	 * True when all pages are selected or at least one row is in the selected set.
	 */
	public boolean isSelected(){
		return checkoxValueUpdater.isSelectAllPages() || !selectionModel.getSelectedSet().isEmpty();
	}
	
	/**
	 * Builds {operator: [ids]}, with one JSONNumber per id in list order.
	 */
	private JSONObject getJsonSelectionFilter(String queryFilterOperator, List<Long> ids) {
		JSONObject columnFilter = new JSONObject();
		JSONArray filterArray = new JSONArray();
		int index = 0;
		for (Long id : ids){
			filterArray.set(index, new JSONNumber(id));
			index++;
		}
				
		columnFilter.put(queryFilterOperator, filterArray);
		return columnFilter;
	}

	/**
	 * Clears the model, the updater state and the header checkbox, so addSelectionColumn must have
	 * run first.
	 */
	protected void resetSelection() {
		selectionModel.clear();
		checkoxValueUpdater.reset();
		selectAllHeader.setValue(false);
	}

	
	public MultiSelectionModel<T> getSelectionModel() {
		return selectionModel;
	}
	
	/**
	 * Supplies the select-all button and panel that this class wires up.
	 */
	protected abstract SelectionModelLayout getLayout();

	/**
	 * Called from the constructor before the selection model exists.
	 */
	protected void setupEventBusHandlers(EventBus eventBus) {
		//do nothing
	}

}

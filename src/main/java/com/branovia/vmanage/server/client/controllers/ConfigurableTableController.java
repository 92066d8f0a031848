/*
 * A GWT cell-table controller that builds configurable columns, loads a stored table configuration
 * from the service and then filters, sorts, sizes and saves the table. Subclasses register columns
 * in createColumns, which runs inside the configuration callback; each registration records the
 * column's configuration, column, header and filter handler in shared maps. Rows flow from
 * initialList through every column filter into the data provider's list that the table displays,
 * after which the current sort is re-fired and a FilterChangedEvent is posted. Filter apply,
 * resize and settings-popup actions change the column configurations, rebuild the table's columns
 * and persist a fresh snapshot through updateTableConfig.
 */
package com.branovia.vmanage.server.client.controllers;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.AttachEvent;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.cellview.client.AbstractCellTable;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.ColumnSortEvent;
import com.google.gwt.user.cellview.client.Header;
import com.google.gwt.user.cellview.client.TextColumn;
import com.google.gwt.view.client.ListDataProvider;
import com.branovia.model.shared.ClientTable;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.events.FilterChangedEvent;
import com.branovia.vmanage.server.client.model.CColumnConfiguration;
import com.branovia.vmanage.server.client.model.CColumnConfigurationImpl;
import com.branovia.vmanage.server.client.model.CTableConfiguration;
import com.branovia.vmanage.server.client.model.ColumnConfigurationDto;
import com.branovia.vmanage.server.client.model.TextEllipsisColumn;
import com.branovia.vmanage.server.client.service.GwtServiceAsync;
import com.branovia.vmanage.server.client.widgets.FilterMenuHeader;
import com.branovia.vmanage.server.client.widgets.BranoviaPager;
import com.branovia.vmanage.server.client.widgets.SortMenuHeader;
import com.branovia.vmanage.server.client.widgets.TitledPopupPanel;
import com.branovia.vmanage.server.client.widgets.popup.FilterValue;
import com.branovia.vmanage.server.client.widgets.popup.TableSettingsPanel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Provides functionality to build table:
 * 1. display settings dialog
 * 2. create columns.  
 */
public abstract class ConfigurableTableController<T> extends BaseTableController<T> {

	/**
	 * Width used by the text ellipsis column overloads that take no size.
	 */
	protected static final int DEFAULT_COLUMN_SIZE = 100;
	private static ManagerMessages messages = GinInjector.INSTANCE.getMessages();

	/**
	 * Column configurations in display order once sortColumns has run; a column's index at
	 * registration becomes its initial position.
	 */
	protected List<CColumnConfiguration<T>> columnsConfiguration = Lists.newArrayList();
	protected Map<CColumnConfiguration<T>, FilterMenuHeader.FilterMenuHandler> filtersMap = Maps.newHashMap();
	/**
	 * Passed by reference to ColumnResizeManager, so columns registered later through doAddColumn
	 * are visible to it.
	 */
	private Map<CColumnConfiguration<T>, Column<T, ?>> configColumnsMap = Maps.newHashMap();
	/**
	 * Keyed by column configuration key; updateTableColumns uses this and headersMap to rebuild
	 * the table's columns.
	 */
	protected Map<String, Column<T, ?>> columnsMap = Maps.newHashMap();
	protected Map<String, Header<?>> headersMap = Maps.newHashMap();
  /**
   * The data provider's list, so adding or removing rows here updates the table.
   */
  private List<T> list = null;

  //TODO can we avoid it ?
	protected List<T> initialList = new ArrayList<T>();
	
	private FilterMenuHeader.FilterMenuHandler defaultFilterMenuHandler;
	private BranoviaPager tablePager;

	private final TitledPopupPanel tableSettingsPopup = new TitledPopupPanel(messages.popupTableSettings());

	private ClientTable clientTable;
	private GwtServiceAsync service;
	
	protected ColumnResizeManager<T> resizeManager;
	protected CTableConfiguration<T> tableConfiguration;

	private EventBus eventBus;
	private Class<T> type;
	/**
	 * Row index handed to the pager's page-start calculation; reset to 0 once a start is found.
	 */
	protected int rowIndex = 0;

	public ConfigurableTableController(final AbstractCellTable<T> table, final EventBus eventBus, ClientTable clientTable, Class<T> type, GwtServiceAsync service) {
		super(table);
		// -1 means no fixed page size, so the stored page size is used instead.
		initConfigurableTableController(table, eventBus, clientTable, type, service, -1);
	}

	public ConfigurableTableController(final AbstractCellTable<T> table, final EventBus eventBus, ClientTable clientTable, Class<T> type,
			GwtServiceAsync service, int fixedTableSize) {
		super(table);
		initConfigurableTableController(table, eventBus, clientTable, type, service, fixedTableSize);
	}

	private void initConfigurableTableController(final AbstractCellTable<T> table, EventBus eventBus, ClientTable clientTable, Class<T> type,
			GwtServiceAsync service, final int fixedTableSize) {
		this.service = service;
		this.clientTable = clientTable;
		this.eventBus = eventBus;
		this.type = type;

        ListDataProvider<T> dataProvider = new ListDataProvider<T>();
        dataProvider.addDataDisplay(table);
        // Filtered rows are written into this provider-backed list rather than passed to the table
        // directly.
        list = dataProvider.getList();
		// Columns exist only after this callback runs; createColumns must come before stored
		// values are applied so getColumnConfigByKey can find the configurations.
		service.getTableConfig(clientTable, new DefaultAsyncCallback<CTableConfiguration<T>>(){
			@Override
			public void onSuccess(CTableConfiguration<T> result) {
				tableConfiguration = result;
				createColumns();
				if (result != null) {
          updateTablePageSize(result);
					// Applies filters from the stored values but does not save, unlike the branch
					// without a stored configuration.
					setColumnConfigurations(result.getColumnConfigurations());
				} else {
					//could be no stored configuration - apply filters based on column config
					applyAndSaveFilters();
				}
				// Order matters: positions sort the configurations, the table columns are rebuilt
				// in that order, then widths are fitted.
				sortColumns();
				updateTableColumns();
				resizeColumns();
			}

			private void updateTablePageSize(CTableConfiguration<T> result) {
				// A positive fixed size wins, e.g. fixedTableSize 20 with a stored page size of 50
				// gives 20 rows per page.
				if(fixedTableSize > 0) {
				  updatePage(fixedTableSize);
				} else {
        	updatePage(result.getPageSize());
				}
			}
		});

		// redraw the table whenever it is attached or detached
		table.addAttachHandler(new AttachEvent.Handler() {
			@Override
			public void onAttachOrDetach(AttachEvent event) {
				table.redraw();
			}
		});

		// Shares configColumnsMap with this controller, so widths apply to every column registered
		// through doAddColumn.
		resizeManager = new ColumnResizeManager<T>(table, configColumnsMap);
	}

	protected abstract void createColumns();

	/**
	 * Lazy pager initialization.
	 */
	protected BranoviaPager getPager() {
		if (tablePager == null) {
			tablePager = new BranoviaPager();
			tablePager.setDisplay(baseTable);
		}
		return tablePager;
	}

	protected void updateContent(List<T> newList) {
		// Replaces the source rows and refilters without saving and without returning to the first
		// page.
		initialList = newList;
		applyFilters(false);
	}

	protected void createTextEllipsisColumn(String key, String label, Function<T, String> function, boolean shouldDisplaySortAndFilter) {
		createTextEllipsisColumn(key, label, DEFAULT_COLUMN_SIZE, function, shouldDisplaySortAndFilter);
	}

	protected void createTextEllipsisColumn(String key, String label, int size, Function<T, String> function,
			boolean shouldDisplaySortAndFilter) {
		createTextEllipsisColumn(key, label, size, true, function, shouldDisplaySortAndFilter);
	}

	protected void createTextEllipsisColumn(String key, String label, int size, boolean displayed, Function<T, String> function,
			boolean shouldDisplaySortAndFilter) {
		// Uses the shared default handler, whose filter value list is always null.
		FilterMenuHeader.FilterMenuHandler filterMenuHandler = getDefaultFilterMenuHandler();
		doAddTextEllipsisColumn(key, label, size, displayed, function, filterMenuHandler, shouldDisplaySortAndFilter);
	}

	private void doAddTextEllipsisColumn(String key, String label, int size, boolean displayed, Function<T, String> function,
			FilterMenuHeader.FilterMenuHandler filterMenuHandler, boolean shouldDisplaySortAndFilter) {
		CColumnConfigurationImpl<T> columnConfig = createTextEllipsisColumn(key, label, size, displayed, function);

		TextColumn<T> column = new TextEllipsisColumn(function);
		columnConfig.setShouldDisplaySorting(shouldDisplaySortAndFilter);
		columnConfig.setShouldDisplayFilter(shouldDisplaySortAndFilter);
		doAddColumn(columnConfig, column, filterMenuHandler, null);
	}

	private CColumnConfigurationImpl<T> createTextEllipsisColumn(String key, String label, int size, boolean displayed, Function<T, String> function) {
		// Position is the current count, so columns registered in turn get positions 0, 1, 2 and
		// so on.
		CColumnConfigurationImpl<T> columnConfig = new CColumnConfigurationImpl<T>(key, label, displayed, columnsConfiguration.size(), size);
		columnConfig.setValueProvider(function);
		columnConfig.setWidth(size);
		columnConfig.setValueProvider(function);
		return columnConfig;
	}

	/**
	 * Turns off the sort and filter menus on the configuration before registering it with the
	 * default handler.
	 */
	protected void doAddNonSortableAndFilterableColumn(CColumnConfiguration<T> columnConfig, Column<T, ?> column) {
		columnConfig.setShouldDisplaySorting(false);
		columnConfig.setShouldDisplayFilter(false);

		doAddColumn(columnConfig, column, getDefaultFilterMenuHandler(), null);
	}

	protected void doAddColumn(CColumnConfiguration<T> columnConfig, Column<T, ?> column, FilterMenuHeader.FilterMenuHandler filterMenuHandler,
			ColumnSortEvent.Handler sortHandler) {
		Function<T, String> valueFunction = columnConfig.getValueProvider();
		filtersMap.put(columnConfig, filterMenuHandler);
		configColumnsMap.put(columnConfig, column);

		// A sort handler is built automatically only when the column has a value provider and none
		// was passed; it sorts the displayed list.
		if (valueFunction != null && sortHandler == null) {
			sortHandler = createColumnSortHandler(getList(), column, valueFunction);
		}

		if (sortHandler != null) {
			baseTable.addColumnSortHandler(sortHandler);
		}

		Header<?> columnHeader;
		// A null handler yields a plain SortMenuHeader with no filter menu.
		if (filterMenuHandler != null) {//cover when filter should be displayed
			columnHeader = new FilterMenuHeader<T>(baseTable, column, columnConfig, columnsConfiguration, filterMenuHandler);
		} else {
			columnHeader = new SortMenuHeader(columnConfig);
		}
		// Disabled columns are still recorded in the maps below, so updateTableColumns can show
		// them later once enabled.
		if(columnConfig.isEnabled()) {
		  baseTable.addColumn(column, columnHeader);
		}
		columnsConfiguration.add(columnConfig);

		columnsMap.put(columnConfig.getKey(), column);
		headersMap.put(columnConfig.getKey(), columnHeader);
	}

	/**
	 * Lists the distinct values of one column, with counts, among rows that pass the other
	 * columns' filters, and marks each as checked from the stored selection.
	 */
	protected class FilterValuesMenuHandler implements FilterMenuHeader.FilterMenuHandler {

	  private CColumnConfiguration<T> columnConfig;
	  private Function<T, String> valueFunction;

		public FilterValuesMenuHandler(CColumnConfiguration<T> columnConfig, Function<T, String> valueFunction) {
			this.columnConfig = columnConfig;
			this.valueFunction = valueFunction;
		}

		@Override
		public FilterValue[] getFilterValues() {
			Map<String, FilterValue> fValuesMap = Maps.newHashMap();
			int blanksCount = 0;

			// This column's own filter is left out so values it currently hides still appear for
			// the user to re-check.
			List<T> filteredList = getFilteredList(collectFilters(columnConfig));
			for (T vm : filteredList) {
				// Null values become empty strings and are counted as blanks.
				String value = Strings.nullToEmpty(valueFunction.apply(vm));

				if (Strings.isNullOrEmpty(value)) {
					++blanksCount;
				} else {
					FilterValue filterValue = fValuesMap.get(value);
					if (filterValue == null) {
						filterValue = new FilterValue();
						filterValue.setValue(value);
						setChecked(filterValue);
						fValuesMap.put(value, filterValue);
					}
					filterValue.setCount(filterValue.getCount() + 1);
				}
			}

			// Example: values "a", "a", "" give "a" with count 2 plus a blank entry with count 1;
			// if only blanks are present the result is null.
			if (fValuesMap.size() > 0) {
				List<FilterValue> filterValues = new ArrayList<FilterValue>(fValuesMap.values());
				if (blanksCount > 0) {
					FilterValue filterValue = new FilterValue();
					filterValue.setValue("");
					filterValue.setLabel(GinInjector.INSTANCE.getMessages().columnFilterBlanks());
					filterValue.setCount(blanksCount);
					setChecked(filterValue);
					filterValues.add(filterValue);
				}
				return filterValues.toArray(new FilterValue[filterValues.size()]);
			} else {
				return null;
			}
		}

		/**
		 * With no stored selection every value is checked; otherwise only values contained in the
		 * stored selection are.
		 */
		private void setChecked(FilterValue filterValue) {
			if (columnConfig.getFilterValues() == null) {
				filterValue.setChecked(true);
			} else {
				if (Arrays.asList(columnConfig.getFilterValues()).contains(filterValue.getValue())) {
					filterValue.setChecked(true);
				} else {
					filterValue.setChecked(false);
				}
			}
		}

		@Override
		public void apply() {
			applyAndSaveFilters();
		}

		@Override
		public void columnsResized() {
			resizeColumnsAndSaveConfig();
		}

		@Override
		public DateFilterValue getDateFilterValue() {
			return null;
		}

		@Override
		public void resizeColumn(CColumnConfiguration<?> columnConfig, double ratio) {
			resizeManager.resizeColumn(columnConfig, ratio);
		}

		@Override
		public CColumnConfiguration.FilterType getFilterType() {
			return null;
		}

	}

	/**
	 * Refilters without moving to the first page, then persists the current configuration.
	 */
	protected void applyAndSaveFilters() {
		applyFilters(false);
		updateTableConfiguration();
	}

	private void updateTableConfiguration() {
		service.updateTableConfig(getTableConfiguration(), new DefaultAsyncCallback<>());
	}

	protected void applyFilters(boolean goToFirstPage) {
		// Cleared first so rows hidden by the new filters disappear before the matching rows are
		// added back.
		getList().clear();

		List<Filter<T>> filters = collectFilters();
		getList().addAll(getFilteredList(filters));
		// Re-firing the current sort order re-sorts the newly filled list.
		ColumnSortEvent.fire(baseTable, baseTable.getColumnSortList());
		// The event carries the number of active column filters.
		eventBus.fireEvent(new FilterChangedEvent(filters.size(), type));

		BranoviaPager pgr = getPager();
		if (pgr != null && goToFirstPage) {
			pgr.firstPage();
		}
	}

	/**
	 * A row is kept only if every filter accepts it; with no filters the result is a copy of all
	 * source rows.
	 */
	private List<T> getFilteredList(List<Filter<T>> filters) {
		List<T> result = new ArrayList<T>();

		if (!filters.isEmpty()) {
			for (T vm : initialList) {
				boolean isOk = true;
				for (Filter<T> ftlr : filters) {
					if (!ftlr.isValid(vm)) {
						isOk = false;
						break;
					}
				}
				if (isOk) {
				  result.add(vm);
				}
			}
		} else  {
      result.addAll(initialList);
    }

		return result;
	}

	/**
	 * Collects the filters of all columns.
	 */
	protected List<Filter<T>> collectFilters() {
		return collectFilters(null);
	}

	/**
	 * Collects the filters of all columns except the one of exceptByConfig.
	 */
	protected List<Filter<T>> collectFilters(CColumnConfiguration<T> exceptByConfig) {
		List<Filter<T>> result = new ArrayList<Filter<T>>();

		for (CColumnConfiguration<T> conf : columnsConfiguration) {
			// Objects.equal handles a null exceptByConfig, in which case only columns without a
			// filter are skipped.
			if(Objects.equal(exceptByConfig, conf) || !conf.hasFilter()) {
				continue;
			}
			result.add(conf.getFilter());
		}
		return result;
	}

	protected FilterMenuHeader.FilterMenuHandler getDefaultFilterMenuHandler() {
		// Created once and shared by every column registered with it; apply and resize delegate to
		// this controller.
		if (defaultFilterMenuHandler == null) {
			defaultFilterMenuHandler = new FilterMenuHeader.FilterMenuHandler() {

				@Override
				public FilterValue[] getFilterValues() {
					return null;
				}

				@Override
				public void apply() {
					applyAndSaveFilters();
				}

				@Override
				public void columnsResized() {
					resizeColumnsAndSaveConfig();
				}

				@Override
				public void resizeColumn(CColumnConfiguration columnConfig, double ratio) {
					resizeManager.resizeColumn(columnConfig, ratio);
				}

				@Override
				public DateFilterValue getDateFilterValue() {
					return null;
				}

				@Override
				public CColumnConfiguration.FilterType getFilterType() {
					return null;
				}

			};
		}
		return defaultFilterMenuHandler;
	}
	
	/**
	 * Null entries and entries whose key matches no registered column are ignored; each match has
	 * its stored values copied in before one filter pass.
	 */
	protected void setColumnConfigurations(List<ColumnConfigurationDto<T>> columnConfigDtoList) {
		for(ColumnConfigurationDto<T> e : columnConfigDtoList) {
			if(e == null) {
				continue;
			}
			// try to get corresponding configuration
			CColumnConfiguration<T> updatingElement = getColumnConfigByKey(e.getKey());
			if(updatingElement == null) {
				continue;
			}
			updateConfigValues(e, updatingElement);
		}
		applyFilters(false);	
	}

	protected void updateConfigValues(ColumnConfigurationDto<T> source, CColumnConfiguration<T> target) {
		target.setState(source.getState());
		target.setPosition(source.getPosition());
		target.setWidth(source.getWidth());
		target.setFilterString(source.getFilterString());
		target.setFilterValues(source.getFilterValues());
	}

	/**
	 * Builds a fresh snapshot from the live configurations, with the page size read from the
	 * table.
	 */
	protected CTableConfiguration<T> getTableConfiguration() {
		CTableConfiguration<T> tableConfig = new CTableConfiguration<T>();
		List<ColumnConfigurationDto<T>> columnConfigsDto = new ArrayList<ColumnConfigurationDto<T>>(); 
		for(CColumnConfiguration<T> e : columnsConfiguration) {
			columnConfigsDto.add(new ColumnConfigurationDto<T>(e));
		}
		tableConfig.setColumnConfigurations(columnConfigsDto);
		tableConfig.setClientTable(clientTable);
		tableConfig.setPageSize(baseTable.getPageSize());
		return tableConfig;
	}

	/**
	 * Linear search returning the first configuration with an equal key; a null key always yields
	 * null.
	 */
	protected CColumnConfiguration<T> getColumnConfigByKey(String key) {
		if(null == key) {
			return null;
		}
		for(CColumnConfiguration<T> e : columnsConfiguration) {
			if(key.equals(e.getKey())) {
				return e;
			}
		}
		return null;
	}
	
	/**
	 * Sorts by ascending position; every configuration must have a non-null position or unboxing
	 * fails.
	 */
	private void sortColumns() {
		Collections.sort(columnsConfiguration, new Comparator<CColumnConfiguration<?>>() {

			@Override
			public int compare(CColumnConfiguration<?> o1, CColumnConfiguration<?> o2) {
				Integer i1 = o1.getPosition();
				Integer i2 = o2.getPosition();
				return i1.compareTo(i2);
			}
		});
	}
	
	protected void updateTableColumns() {
		// clear existing columns
		for (int i = baseTable.getColumnCount() - 1; i>=0 ; i--) {
			if(null != columnsMap.values() && columnsMap.values().contains(baseTable.getColumn(i))) {
				baseTable.removeColumn(i);	
			}
		}
		// add columns from configuration
		for(CColumnConfiguration<?> conf : columnsConfiguration) {
			Column<T, ?> column = columnsMap.get(conf.getKey());
			// Re-adds only enabled columns in configuration order, falling back to a text label
			// when no header was stored.
			if(conf.isEnabled()) {
			  if(headersMap.containsKey(conf.getKey())) {
					baseTable.addColumn(column, headersMap.get(conf.getKey()));
				} else {
					baseTable.addColumn(column, conf.getLabel());
				}
			}
		}
	}
	
	protected void resizeColumnsAndSaveConfig() {
		resizeColumns();
		updateTableConfiguration();
	}
	
	protected void resizeColumns() {
		resizeManager.resizeColumns();
	}

	/**
	 * Hides the table settings popup.
	 */
	final ClickHandler clickHandler = new ClickHandler() {
		@Override
		public void onClick(ClickEvent event) {
			tableSettingsPopup.hide();
		}
	};

	protected class TableSettingsHandler implements ClickHandler {
		public TableSettingsHandler() {
		}

		@Override
		public void onClick(final ClickEvent event) {
			openSettingsPopup();
		}

		public void openSettingsPopup() {
			TableSettingsPanel settingsPanel = new TableSettingsPanel();
			List<CColumnConfiguration<?>> configList = Lists.newArrayList();
			for (CColumnConfiguration<?> cc : columnsConfiguration) {
				// The panel edits duplicates, so cancelling leaves the live configurations
				// untouched.
				configList.add(cc.duplicate());
			}
			settingsPanel.setConfiguration(baseTable.getPageSize(), DEFAULT_PAGE_SIZE, configList);

			settingsPanel.addCancelHandler(clickHandler);

			settingsPanel.addApplyHandler(new TableSettingsPanel.ApplyHandler() {
				@Override
				public void apply(Integer pageSize, final List<CColumnConfiguration<?>> configuration) {
					// Edited values are matched back to live configurations by key; state is
					// copied only when non-null, while width and position are always copied.
					for (CColumnConfiguration<?> tempConf : configuration) {
						for (CColumnConfiguration<?> baseConf : columnsConfiguration) {
							if(baseConf.getKey().equals(tempConf.getKey())) {
								if(tempConf.getState() != null)
								  baseConf.setState(tempConf.getState());
								baseConf.setWidth(tempConf.getWidth());
								baseConf.setPosition(tempConf.getPosition());
								break;
							}
						}
					}
					// Reorder and rebuild columns before saving so the saved snapshot reflects the
					// new order, then refit widths.
					sortColumns();
					updateTableColumns();
					updatePage(pageSize);
					tableSettingsPopup.hide();
					updateTableConfiguration();
					resizeColumns();
				}
			});

			tableSettingsPopup.setWidget(settingsPanel);
			tableSettingsPopup.center();
		}
	}
	
	private void updatePage(int pageSize) {
		// Does nothing when the size is unchanged, so the pager is not sent back to the first page
		// needlessly.
		if(baseTable.getPageSize() != pageSize) {
			baseTable.setPageSize(pageSize);
			BranoviaPager pgr = getPager();
			if(pgr != null) {
				pgr.firstPage();
			}
		}
	}

  /**
   * With the pager hidden the table simply starts at row 0.
   */
  protected void setTablePage(boolean isPagerVisible) {
    int startPage = 0;
    if (isPagerVisible) {
      int pageSize = baseTable.getPageSize();
      int currentPage = getPager().getDisplay().getVisibleRange().getStart();
      int listSize = initialList.size();
      startPage = getPager().getCalculatePageStart(listSize, pageSize, currentPage, rowIndex);

      // rowIndex is cleared only when the pager returns a start other than -1.
      if (startPage != -1) {
        rowIndex = 0;
      }
    }
    baseTable.setPageStart(startPage);
  }

  public List<T> getList() {
    return list;
  }

}

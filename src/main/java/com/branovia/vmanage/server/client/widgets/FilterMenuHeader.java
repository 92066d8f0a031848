/*
 * Builds a resizable table column header whose cell reacts to clicks on the name and on a picker.
 * A name click flips the column's sort direction. A picker click opens a filter popup positioned
 * under the header that writes the chosen filter string, values and date filter into the column
 * configuration, then calls the handler's apply. The header's visual state lives on the shared
 * column configuration, and HeaderStyleProvider turns it into CSS classes. A column resize reports
 * the width ratio to the handler.
 */
package com.branovia.vmanage.server.client.widgets;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.user.cellview.client.AbstractCellTable;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.ColumnSortEvent;
import com.google.gwt.user.cellview.client.ColumnSortList;
import com.google.gwt.user.client.Random;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.PopupPanel;
import com.branovia.vmanage.server.client.controllers.DateFilterValue;
import com.branovia.vmanage.server.client.model.CColumnConfiguration;
import com.branovia.vmanage.server.client.widgets.popup.ColumnFilterPanel;
import com.branovia.vmanage.server.client.widgets.popup.ColumnFilterPopup;
import com.branovia.vmanage.server.client.widgets.popup.FilterValue;
import com.branovia.vmanage.server.client.widgets.resize.ResizableHeader;

import java.util.ArrayList;
import java.util.List;

public class FilterMenuHeader<T> extends ResizableHeader<T> {
    private CColumnConfiguration<T> columnConfiguration;
    private FilterMenuHandler handler;
    
    public FilterMenuHandler getHandler() {
    	return handler;
    }
    
    /**
     * Gives each created cell a random int as its identifier.
     */
    private static Integer getUniqueIdentifier() {                
		return Random.nextInt();
    }

    /**
     * configs must list every column configuration of the table, because sorting one column resets
     * the sort direction on all the others.
     */
    public FilterMenuHeader(final AbstractCellTable<T> cellTable, final Column<T, ?> column, final CColumnConfiguration<T> columnConfig, final List<CColumnConfiguration<T>> configs, final FilterMenuHandler handler) {
        super(new FilterMenuCell(getUniqueIdentifier()){

            @Override
            protected void onNameMouseUp(String key, final Element element) {
            	// A column with no sort direction yet sorts with true; otherwise the stored
            	// direction is inverted.
            	Boolean sorting = true;
            	if (null != columnConfig.getSorting()) {
            		sorting = !columnConfig.getSorting();
            	}
            	
                sort(columnConfig, sorting, column);
            }
            
            
			@Override
            protected void onPickerMouseUp(final String key, final Element element) {
                // The popup opens only when a handler exists and the configuration allows
                // filtering.
                if (handler != null && columnConfig.isShouldDisplayFilter()) {                	
                    final ColumnFilterPanel panel = new ColumnFilterPanel();
                    final PopupPanel popupPanel = new ColumnFilterPopup(panel);
                    
                    panel.setConfiguration(columnConfig.getSorting(), columnConfig.getFilterString(), handler.getFilterValues(), handler.getDateFilterValue(), columnConfig.getFilterType(),columnConfig.isShouldDisplaySorting());
                    panel.setHandler(new ColumnFilterPanel.Handler() {

                        public void applyAll(Boolean sorting, String filterString, FilterValue[] filterValues, DateFilterValue dateFilterValue) {                        	
                        	// An empty filter string is stored as null.
                        	columnConfig.setFilterString(Strings.emptyToNull(filterString));
                        	List<FilterValue> headerFilterValue = new ArrayList<FilterValue>();
                        	
                        	// Only checked values go into the configuration, and the array stays
                        	// null when none are checked or none were passed, while every value,
                        	// checked or not, is kept for a page handler.
                        	String[] filterValuesArray = null;
                        	if (filterValues != null) {
                                List<String> filterValuesList = new ArrayList<String>();
                                for (FilterValue fv : filterValues) {
                                	headerFilterValue.add(fv);
                                    if (fv.isChecked()) {
                                        filterValuesList.add(fv.getValue());
                                    }
                                }
                                if (!filterValuesList.isEmpty()) {
                                    filterValuesArray = filterValuesList.toArray(new String[filterValuesList.size()]);
                                }
                            }
                        	
                			columnConfig.setFilterValues(filterValuesArray);
                			columnConfig.setDateFilterValue(dateFilterValue);
                			
                			// Beyond the configuration update, page handlers receive the full
                			// value list and date handlers the date filter before apply runs.
                			if (handler instanceof PageFilterMenuHandler) {
                				PageFilterMenuHandler headerHandler = (PageFilterMenuHandler) handler;
                				headerHandler.setFilterValues(headerFilterValue);
                			} else if (handler instanceof DateFilterMenuHandler) {
                				DateFilterMenuHandler headerHandler = (DateFilterMenuHandler) handler;
                				headerHandler.setDateFilterValue(dateFilterValue);
                			}
                			
                        	handler.apply();
                            popupPanel.hide();
                        }

                        public void applySorting(Boolean sorting) {
                            // sorting event
                            sort(columnConfig, sorting, column);
                        }

                        public void cancel() {
                            popupPanel.hide();
                        }

                    });
                    
                    int left = element.getAbsoluteLeft();
                    // Shifts the popup left if it would pass the window's right edge, with the
                    // popup width taken as 300 pixels: client width 1000 and left 800 give delta
                    // -100, so left becomes 700.
                    int delta = Window.getClientWidth() - left - 300;
                    if (delta < 0) {
                    	left += delta;
                    }
                    final int leftPos = left; 
                    final int top = element.getAbsoluteBottom();
                    popupPanel.setPopupPositionAndShow(new PopupPanel.PositionCallback() {
                        public void setPosition(int offsetWidth, int offsetHeight) {
                            popupPanel.setPopupPosition(leftPos, top);
                        }
                    });
                    
                    popupPanel.addCloseHandler(new CloseHandler<PopupPanel>() {

                        public void onClose(CloseEvent<PopupPanel> event) {
                            // The name state is reset on the parent element, and the headers are
                            // redrawn, so the picker drops its popup-open styling.
                            updateNameState(CColumnConfiguration.HeaderState.NONE, key, element.getParentElement());
                            cellTable.redrawHeaders();
                        }

                    });
                    // Sets POPUP_OPENED after the popup is shown, so a mouse-out on the name
                    // leaves the hover style in place.
                    updatePickerState(CColumnConfiguration.HeaderState.POPUP_OPENED, key, element);
                }

            }

            final void sort(CColumnConfiguration value, Boolean sorting, Column column) {
				// Runs only when the direction actually changes and sorting is shown for the
				// column. A null direction is stored but fires no sort event and changes no
				// styles.
				if (!Objects.equal(value.getSorting(), sorting) && value.isShouldDisplaySorting() ) {
				    value.setSorting(sorting);
				    // clear sorting on the other columns and mark this one as selected
					if (value.getSorting() != null) {
						for (CColumnConfiguration cc : configs) {
							if (! cc.equals(value)) {
								cc.setSorting(null);
							}
						}
						// Pushes this column to the front of the table's sort list, then fires a
						// sort event so listeners re-sort the rows.
						cellTable.getColumnSortList().push(new ColumnSortList.ColumnSortInfo(column, value.getSorting()));
						ColumnSortEvent.fire(cellTable,
								cellTable.getColumnSortList());

						// Removes the "sel" class from every column and cell before marking only
						// this one.
						for (int i = 0; i < cellTable.getColumnCount(); i++) {
							cellTable.removeColumnStyleName(i, "sel");
						}

						for (int i = 0; i < cellTable.getColumnCount(); i++) {
							Column col = cellTable.getColumn(i);
							col.setCellStyleNames("");
						}
						
                        int index = cellTable.getColumnIndex(column);
                        String style = "sel";
                        cellTable.addColumnStyleName(index, style);
                        column.setCellStyleNames(style);
					}				    

				}
			}
            
            @Override
            protected  void onNameMouseOut(String key, Element element) {
                if (CColumnConfiguration.HeaderState.POPUP_OPENED != getHeaderState(key)) {
                    updateNameState(CColumnConfiguration.HeaderState.NONE, key, element);
                }
            }

            @Override
            protected  void onMouseOver(String key, Element element) {
                updateNameState(CColumnConfiguration.HeaderState.HOVERED, key, element);
            }

            @Override
            protected  void onNameMouseDown(String key, Element element) {
                updateNameState(CColumnConfiguration.HeaderState.NAME_DOWN, key, element);
            }

            @Override
            protected  void onPickerMouseDown(String key, Element element) {
                updatePickerState(CColumnConfiguration.HeaderState.PICKER_DOWN, key, element);
            }

            @Override
            protected  void onPickerMouseOut(String key, Element element) {
                updatePickerState(CColumnConfiguration.HeaderState.HOVERED, key, element);
            }

            // the key is not used; the state is kept on the column configuration
            private void setHeaderState(String columnConfigKey, CColumnConfiguration.HeaderState headerState) {
            	if (null != columnConfig) {
            		columnConfig.setHeaderState(headerState);
            	}
            }
            
            // State is read from the configuration of this header, whatever key is passed.
            private CColumnConfiguration.HeaderState getHeaderState(String columnConfigKey) {
            	return columnConfig.getHeaderState();
            }
            
            final void updateNameState(CColumnConfiguration.HeaderState headerState, String key, Element element) {
                // Columns without a filter keep their markup unchanged, so no hover or pressed
                // styling appears for them.
                if (columnConfig.isShouldDisplayFilter()) {
                    setHeaderState(key, headerState);
                    String style = HeaderStyleProvider.getNameStyle(columnConfig);
                    element.setClassName(style);
                }
            }

            private void updatePickerState(CColumnConfiguration.HeaderState headerState, String key, Element element) {
                if (columnConfig.isShouldDisplayFilter()) {
                    setHeaderState(key, headerState);
                    String style = HeaderStyleProvider.getPickerStyle(columnConfig);
                    element.setClassName(style);
                }
            }
        },
        cellTable, column, columnConfig);        
        columnConfiguration = columnConfig;
        this.handler = handler;
    }
    
    @Override
    protected void columnResized(int initialWidth, int newWidth) {
        // Passes the new width divided by the initial width: a resize from 100 to 150 gives 1.5.
        handler.resizeColumn(columnConfiguration, (double)newWidth/initialWidth);
        handler.columnsResized();
    }

    
    /**
     * Looks up a column configuration by id, and the handler and column for a configuration.
     */
    public interface ColumnConfigurationProvider<T> {
        CColumnConfiguration<T> get(String id);
        FilterMenuHandler get(CColumnConfiguration<T> conf);
        Column<T, ?> getColumn(CColumnConfiguration<T> conf);
    }
    
    /**
     * Supplies the popup's initial values, applies filter changes and takes column resize
     * notifications.
     */
    public interface FilterMenuHandler {
        FilterValue[] getFilterValues();
        void apply();
        DateFilterValue getDateFilterValue();
        void columnsResized();
        void resizeColumn(CColumnConfiguration<?> columnConfig, double factor);
        CColumnConfiguration.FilterType getFilterType();
    }

    public interface PageFilterMenuHandler extends FilterMenuHandler {
    	void setFilterValues(List<FilterValue> filterValues);
    
    }
    
    public interface DateFilterMenuHandler extends FilterMenuHandler {
    	void setDateFilterValue(DateFilterValue dateFilterValue);
    
    }
}

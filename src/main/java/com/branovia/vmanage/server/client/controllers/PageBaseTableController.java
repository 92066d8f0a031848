/*
 * Base for controllers of cell tables of E: it attaches a single-selection model, builds text and
 * image columns whose values come from Guava functions, and wires client-side sort handlers that
 * reorder a backing list. Subclasses pass the same list to the column builders and to updateList,
 * which refills it, selects the first element and re-fires the table's current sort so new rows
 * appear in sorted order. A static helper encodes a date-range column filter into the
 * configuration's filter string before wrapping the configuration in a DTO.
 */
package com.branovia.vmanage.server.client.controllers;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.ImageCell;
import com.google.gwt.user.cellview.client.AbstractCellTable;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.ColumnSortEvent;
import com.google.gwt.user.cellview.client.TextColumn;
import com.google.gwt.view.client.SingleSelectionModel;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.model.CColumnConfiguration;
import com.branovia.vmanage.server.client.model.ColumnConfigurationDto;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class PageBaseTableController<E> {

    /**
     * Shared by all instances and filled from the injector by the first constructor that runs.
     */
    protected static ManagerMessages messages;

    /**
     * Key prefixes of the encoded date filter written by convertColumnConfigurationToDto.
     */
    protected static final String COLUMN_FROM_DATE_FILTER = "fromDate:";
    protected static final String COLUMN_TO_DATE_FILTER = "toDate:";
    public static final Integer DEFAULT_PAGE_SIZE = 19;

    protected final AbstractCellTable<E> baseTable;
    /**
     * One selection model per controller, attached to the table in the constructor.
     */
    protected SingleSelectionModel<E> selectionModel = new SingleSelectionModel<>();

    /**
     * Column rendering its string value through an ImageCell by default, or through the given
     * cell.
     */
    protected static abstract class ImageColumn<T> extends Column<T, String> {
        public ImageColumn() {
            super(new ImageCell());
        }

        public ImageColumn(Cell<String> cell) {
            super(cell);
        }
    }

    public PageBaseTableController(final AbstractCellTable<E> table) {
        baseTable = table;
        table.setSelectionModel(selectionModel);
        setManagerMessages();
    }

    private void setManagerMessages(){
        if (messages == null){
            messages = GinInjector.INSTANCE.getMessages();
        }
    }

    protected <T extends CellTable<E>, C extends Comparable<C>> TextColumn<E> createSortableColumn(T table, String columnName, List<E> list, final Function<E, C> valueProvider, Function<E, Date> sortFunction) {
        // No title provider, so cells get a null title; sorting goes by the date function.
        return createSortableColumn(table, columnName, list, valueProvider, null, sortFunction);
    }

    protected <T extends CellTable<E>, C extends Comparable<C>> TextColumn<E> createSortableColumn(T table, String columnName, List<E> list, final Function<E, C> valueProvider, final Function<E, C> titleProvider, Function<E, Date> sortFunction) {
        // Display comes from valueProvider while sorting compares the dates from sortFunction; the
        // sort handler is always attached.
        return addColumn(table, columnName, list, valueProvider, new TitledTextColumn<E>() {

            @Override
            public String getValue(E entity) {
                // A null row or null value renders as the localized no-data text rather than a
                // blank cell.
                if (entity == null) return messages.controllersNoData();
                C v = valueProvider.apply(entity);
                return v != null ? v.toString() : messages.controllersNoData();
            }

            @Override
            public String getTitle(E object) {
                // Null means no title text is supplied for the cell.
                if (titleProvider == null) return null;
                C v = titleProvider.apply(object);
                return v != null ? v.toString() : null;
            }
        }, true, sortFunction);
    }

    protected <T extends CellTable<E>, C extends Comparable<C>> TextColumn<E> createSortableColumn(T table,
                                                                                                   String columnName, List<E> list, final Function<E, C> valueProvider) {
        // Defaults to attaching a sort handler.
        return createSortableColumn(table, columnName, list, valueProvider, true);
    }

    protected <T extends CellTable<E>, C extends Comparable<C>> TextColumn<E> createSortableColumn(T table, String columnName, List<E> list, final Function<E, C> valueProvider, boolean createDefaultSortHandler) {
        return createSortableColumn(table, columnName, list, valueProvider, null, createDefaultSortHandler);
    }

    protected <T extends CellTable<E>, C extends Comparable<C>> TextColumn<E> createSortableColumn(T table, String columnName, List<E> list, final Function<E, C> valueProvider, final Function<E, C> titleProvider, boolean createDefaultSortHandler) {
        // Here valueProvider serves both display and sorting, unlike the date-sorted variant
        // above.
        return addColumn(table, columnName, list, valueProvider, new TitledTextColumn<E>() {

            @Override
            public String getValue(E entity) {
                if (entity == null) return messages.controllersNoData();
                C v = valueProvider.apply(entity);
                return v != null ? v.toString() : messages.controllersNoData();
            }

            @Override
            public String getTitle(E object) {
                if (titleProvider == null) return null;
                C v = titleProvider.apply(object);
                return v != null ? v.toString() : null;
            }
        }, createDefaultSortHandler);
    }

    protected <T extends CellTable<E>> CustomImageColumn<E> createImageColumn(T table, String columnName, List<E> list, final Function<E, String> imgSrcProvider, final Function<E, String> titleProvider) {
        // Defaults to a sortable image column.
        return createImageColumn(table, columnName, list, imgSrcProvider, titleProvider, true);
    }

    protected <T extends CellTable<E>> CustomImageColumn<E> createImageColumn(T table, String columnName, List<E> list, final Function<E, String> imgSrcProvider, final Function<E, String> titleProvider, boolean createDefaultSortHandler) {
        // The image source string is both the displayed value and the sort key, compared
        // case-insensitively by createColumnSortHandler.
        CustomImageColumn<E> column = addColumn(table, columnName, list, imgSrcProvider, new CustomImageColumn<E>() {
            @Override
            public String getValue(E entity) {
                // Null rows, sources and titles become empty strings instead of null.
                if (entity == null) return "";
                String v = imgSrcProvider.apply(entity);
                return Strings.nullToEmpty(v);
            }

            @Override
            public String getTitle(E object) {
                if (object == null || titleProvider == null) return "";
                String v = titleProvider.apply(object);
                return Strings.nullToEmpty(v);
            }
        }, createDefaultSortHandler);
        return column;
    }

    protected <T extends CellTable<E>, C extends Comparable<C>, COL extends Column<E, String>> COL addColumn(T table, String columnName, List<E> list,
                                                                                                             final Function<E, C> valueProvider,
                                                                                                             COL column,
                                                                                                             boolean createDefaultSortHandler) {

        // The column is added even when sorting is off; only then does it stay unsortable.
        table.addColumn(column, columnName);
        if (createDefaultSortHandler) {
            column.setSortable(true);
            // Each sortable column registers its own ListHandler; a ListHandler ignores sort
            // events for columns it has no comparator for, so the handlers do not interfere.
            table.addColumnSortHandler(createColumnSortHandler(list, column, valueProvider));
        }

        return column;
    }

    protected <T extends CellTable<E>, C extends Comparable<C>, COL extends Column<E, String>> COL addColumn(T table, String columnName, List<E> list,
                                                                                                             final Function<E, C> valueProvider,
                                                                                                             COL column,
                                                                                                             boolean createDefaultSortHandler,
                                                                                                             Function<E, Date> sortFunction) {

        table.addColumn(column, columnName);
        if (createDefaultSortHandler) {
            column.setSortable(true);
            // Same as the other addColumn, but the handler orders rows by the Date function
            // instead of the display value.
            table.addColumnSortHandler(createDateColumnSortHandler(list, column, sortFunction));
        }

        return column;
    }

    protected <C extends Comparable<Date>> ColumnSortEvent.ListHandler<E> createDateColumnSortHandler(final List<E> list,
                                                                                                      Column<E, ?> column,
                                                                                                      final Function<E, Date> valueProvider) {
        // Sorting rearranges this list in place, so it must be the list backing the table.
        ColumnSortEvent.ListHandler<E> columnSortHandler = new ColumnSortEvent.ListHandler<>(list);
        columnSortHandler.setComparator(column, new Comparator<E>() {
            public int compare(E e1, E e2) {
                // Identity check also covers two null rows.
                if (e1 == e2) {
                    return 0;
                }
                // Order: null rows first, then rows with a null date, then ascending dates; e.g.
                // dates null, Jan 5, Jan 2 sort as null, Jan 2, Jan 5, and a descending click
                // reverses this.
                if (e1 == null) {
                    return -1;
                }
                Date v1 = valueProvider.apply(e1);
                if (e2 == null) {
                    return 1;
                }
                Date v2 = valueProvider.apply(e2);
                if (v1 == null && v2 == null)
                    return 0;
                if (v1 == null) {
                    return -1;
                }
                if (v2 == null) {
                    return 1;
                }
                return v1.compareTo(v2);
            }
        });
        return columnSortHandler;
    }

    protected <C extends Comparable<C>> ColumnSortEvent.ListHandler<E> createColumnSortHandler(final List<E> list, Column<E, ?> column, final Function<E, C> valueProvider) {
        ColumnSortEvent.ListHandler<E> columnSortHandler = new ColumnSortEvent.ListHandler<>(list);
        // Same null ordering as the date comparator: null rows first, then null values, then
        // values in order.
        columnSortHandler.setComparator(column, new Comparator<E>() {
            public int compare(E e1, E e2) {
                if (e1 == e2) {
                    return 0;
                }
                if (e1 == null) {
                    return -1;
                }
                C v1 = valueProvider.apply(e1);
                if (e2 == null) {
                    return 1;
                }
                C v2 = valueProvider.apply(e2);
                if (v1 == null && v2 == null)
                    return 0;
                if (v1 == null) {
                    return -1;
                }
                if (v2 == null) {
                    return 1;
                }
                // Strings are compared case-insensitively
                if (v1 instanceof String && v2 instanceof String) {
                    // For example "beta" and "Alpha" compare as "beta" and "alpha", so "Alpha"
                    // sorts first.
                    String str1 = ((String) v1).toLowerCase();
                    String str2 = ((String) v2).toLowerCase();
                    return str1.compareTo(str2);
                }
                // Non-string values use their natural ordering.
                return v1.compareTo(v2);
            }
        });
        return columnSortHandler;
    }

    protected void updateList(final List<E> list, final CellTable<E> table, List<E> result, boolean clear) {
        // With clear false the result is appended to the existing rows.
        if (clear)
            list.clear();
        list.addAll(result);

        // An empty list leaves the current selection untouched.
        if (list.size() > 0) {
            // Selects the first element before re-sorting, so after the sort it may no longer be
            // the top row.
            selectionModel.setSelected(list.get(0), true);
        }
        // Re-firing the table's current sort list makes the handlers reorder the updated list
        // before the redraw.
        ColumnSortEvent.fire(table, table.getColumnSortList());
        table.redraw();
    }

    /**
     * Only a DATE filter with a value is rewritten, as "fromDate:<ms>,toDate:<ms>" with either
     * part omitted when null but the comma always kept; e.g. from 1000 and no end gives
     * "fromDate:1000,". The passed configuration itself is changed before being wrapped; other
     * filter types keep their string.
     */
    public static ColumnConfigurationDto convertColumnConfigurationToDto(CColumnConfiguration currentCColumnConfiguration) {
        DateFilterValue dateFilterValue = currentCColumnConfiguration.getDateFilterValue();
        if (CColumnConfiguration.FilterType.DATE.equals(currentCColumnConfiguration.getFilterType()) && dateFilterValue != null){
            Date fromDate = dateFilterValue.getFromDate();
            Date toDate = dateFilterValue.getToDate();
            String dateFilter = "";
            if (fromDate != null){
                dateFilter = COLUMN_FROM_DATE_FILTER+dateFilterValue.getFromDate().getTime();
            }
            dateFilter=dateFilter+",";
            if (toDate != null){
                dateFilter+= COLUMN_TO_DATE_FILTER+dateFilterValue.getToDate().getTime();
            }
            currentCColumnConfiguration.setFilterString(dateFilter);
        }
        ColumnConfigurationDto configurationDto = new ColumnConfigurationDto<>(currentCColumnConfiguration);
        return configurationDto;
    }

}

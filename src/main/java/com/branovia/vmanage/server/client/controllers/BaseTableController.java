/*
 * Builds GWT cell-table columns for entities of type E and connects them to client-side sorting
 * over a backing list. A controller wraps one table and installs a single-selection model on it.
 * The column helpers each build an anonymous column and pass it to an addColumn overload. When
 * sorting is requested, addColumn also attaches a ListHandler whose comparator reads values
 * through a supplied Function. updateList refills the backing list, selects an element, re-fires
 * the table's current sort and redraws.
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
import com.google.gwt.user.cellview.client.ColumnSortEvent.ListHandler;
import com.google.gwt.user.cellview.client.TextColumn;
import com.google.gwt.view.client.SingleSelectionModel;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class BaseTableController<E> {

    /**
     * Supplies the placeholder text that text columns show when the entity or its value is null.
     */
    private ManagerMessages messages = GinInjector.INSTANCE.getMessages();

    public static final Integer DEFAULT_PAGE_SIZE = 19;

    protected final AbstractCellTable<E> baseTable;
    /**
     * Installed on the table in the constructor, so selections made in updateList show up in that
     * table.
     */
    protected SingleSelectionModel<E> selectionModel = new SingleSelectionModel<E>();

    /**
     * Base for columns whose String value is drawn by an ImageCell by default, or by a
     * caller-supplied cell.
     */
    protected static abstract class ImageColumn<T> extends Column<T, String> {
        public ImageColumn() {
            super(new ImageCell());
        }
        public ImageColumn(Cell<String> cell) {
            super(cell);
        }
    }
    
    
    public BaseTableController(final AbstractCellTable<E> table) {
        baseTable = table;
        table.setSelectionModel(selectionModel);
    }



    //---------------------------------------------------------------------------------
    // column creation
    //---------------------------------------------------------------------------------

    
    protected <T extends CellTable<E>, C extends Comparable<C>> TextColumn<E> createSortableColumn(
    		T table, String columnName, List<E> list, final Function<E, C> valueProvider, 
    		final Function<E, Date> sortFunction) {
        // Date-sorted variant without a title provider: rows display valueProvider's text but are
        // ordered by the dates sortFunction returns.
        return createSortableColumn(table, columnName, list, valueProvider, null, sortFunction);
    }
    
    
    protected <T extends CellTable<E>, C extends Comparable<C>> TextColumn<E> createSortableColumn(
    		T table, String columnName, List<E> list, 
    		final Function<E, C> valueProvider, final Function<E, C> titleProvider,
    		final Function<E, Date> sortFunction) {

        // Passes true, so this column is always sortable, and the Date overload of addColumn
        // builds its comparator from sortFunction rather than valueProvider. A null entity or null
        // value renders the no-data message; getTitle returns null when there is no title provider
        // or it yields null.
        return addColumn(table, columnName, list, valueProvider, new TitledTextColumn<E>() {
            @Override
            public String getValue(E entity) {
                if (entity != null) {
                    C value = valueProvider.apply(entity);
                    if (value != null) {
                        return value.toString();
                    }
                }
                return messages.controllersNoData();
            }

            @Override
            public String getTitle(E object) {
                if (titleProvider != null) {
                    C value = titleProvider.apply(object);
                    if (value != null) return value.toString();
                }
                return null;
            }
        }, true, sortFunction);
    }
    
    


    protected <T extends CellTable<E>, C extends Comparable<C>> TextColumn<E> createSortableColumn(
            T table, String columnName, List<E> list, final Function<E, C> valueProvider) {

        // Defaults to attaching a sort handler.
        return createSortableColumn(table, columnName, list, valueProvider, true);
    }


    protected <T extends CellTable<E>, C extends Comparable<C>> TextColumn<E> createSortableColumn(
            T table, String columnName, List<E> list, final Function<E, C> valueProvider, boolean createDefaultSortHandler) {

        // Same as the full overload with no title provider.
        return createSortableColumn(table, columnName, list, valueProvider, null, createDefaultSortHandler);
    }

    protected <T extends CellTable<E>, C extends Comparable<C>> TextColumn<E> createSortableColumn(
            T table, String columnName, List<E> list, final Function<E, C> valueProvider, final Function<E, C> titleProvider, boolean createDefaultSortHandler) {

        // The comparator from createColumnSortHandler uses the same valueProvider, so the
        // displayed text and the sort order come from one value.
        return addColumn(table, columnName, list, valueProvider, new TitledTextColumn<E>() {
            @Override
            public String getValue(E entity) {
                if (entity != null) {
                    C value = valueProvider.apply(entity);
                    if (value != null) {
                        return value.toString();
                    }
                }
                return messages.controllersNoData();
            }

            @Override
            public String getTitle(E object) {
                if (titleProvider != null) {
                    C value = titleProvider.apply(object);
                    if (value != null) return value.toString();
                }
                return null;
            }
        }, createDefaultSortHandler);
    }


    protected <T extends CellTable<E>> CustomImageColumn<E> createImageColumn(
            T table, String columnName, List<E> list, final Function<E, String> imgSrcProvider, final Function<E, String> titleProvider, boolean createDefaultSortHandler) {

        // imgSrcProvider gives both the image source and the sort key. A null entity or a null
        // provider result becomes the empty string, and so does the title.
        final CustomImageColumn<E> column = addColumn(table, columnName, list, imgSrcProvider, new CustomImageColumn<E>() {
            @Override
            public String getValue(E entity) {
                if (entity != null) {
                    return Strings.nullToEmpty(imgSrcProvider.apply(entity));
                }
                return "";
            }

            @Override
            public String getTitle(E object) {
                if (object != null && titleProvider != null) {
                    return Strings.nullToEmpty(titleProvider.apply(object));
                }
                return "";
            }
        }, createDefaultSortHandler);


        return column;
    }



    /**
     * Adds the column under header columnName. When createDefaultSortHandler is false, the column
     * stays unsortable and gets no handler. Each sortable call registers its own ListHandler over
     * the same list, and that handler knows only the comparator for its own column.
     */
    protected <T extends CellTable<E>, C extends Comparable<C>, COL extends Column<E, String>> COL addColumn(
            T table, String columnName, List<E> list, final Function<E, C> valueProvider,
            COL column, boolean createDefaultSortHandler) {

        table.addColumn(column, columnName);
        if (createDefaultSortHandler) {
            column.setSortable(true);
            table.addColumnSortHandler(createColumnSortHandler(list, column, valueProvider));
        }

        return column;
    }
    

    protected <T extends CellTable<E>, C extends Comparable<C>, COL extends Column<E, String>> COL addColumn(
    		T table, String columnName, List<E> list, final Function<E, C> valueProvider,
    		COL column, boolean createDefaultSortHandler, final Function<E, Date> sortFunction) {

        // Same as the overload above, except the comparator orders rows by the Date from
        // sortFunction.
        table.addColumn(column, columnName);
        if (createDefaultSortHandler) {
            column.setSortable(true);
            table.addColumnSortHandler(createDateColumnSortHandler(list, column, sortFunction));
        }

        return column;
    }
    
    @SuppressWarnings("unchecked")
	protected <C extends Comparable<Date>> ListHandler<E> createDateColumnSortHandler(
	        final List<E> list, Column<E, ?> column, final Function<E, Date> valueProvider) {
	    // Rows are ordered null entities first, then entities with a null date, then dates
	    // ascending. Example: e1 has a date and e2 has a null date; v2 == null returns 1, so e1
	    // sorts after e2.
	    ListHandler<E> columnSortHandler = new ListHandler<E>(list);
	    columnSortHandler.setComparator(column, new Comparator<E>() {
	        public int compare(E e1, E e2) {
	            // Same reference, including both null, is equal; this lets the later branches
	            // assume at most one entity is null.
	            if (e1 == e2) {
	                return 0;
	            }
	            if (e1 != null) {
	                Date v1 = valueProvider.apply(e1);
	                if (e2 != null) {
	                    Date v2 = valueProvider.apply(e2);
	                    if (v1 == null && v2 == null) return 0;
	                    // null values sort first
	                    if (v2 == null) return 1;
	                    if (v1 != null) {
	                        return v1.compareTo(v2);
	                    } else {
	                        return -1;
	                    }
	                } else {
	                    return 1;
	                }
	            } else {
	                return -1;
	            }
	        }
	    });
	    return columnSortHandler;
	}
    
    protected <C extends Comparable<C>> ColumnSortEvent.ListHandler<E> createColumnSortHandler(
            final List<E> list, Column<E, ?> column, final Function<E, C> valueProvider) {
        // Uses the same null ordering as the Date handler: null entities, then null values, then
        // ascending values.
        ListHandler<E> columnSortHandler = new ListHandler<E>(list);
        columnSortHandler.setComparator(column, new Comparator<E>() {
            public int compare(E e1, E e2) {
                if (e1 == e2) {
                    return 0;
                }
                if (e1 != null) {
                    C v1 = valueProvider.apply(e1);
                    if (e2 != null) {
                        C v2 = valueProvider.apply(e2);
                        if (v1 == null && v2 == null) return 0;
                        // null values sort first
                        if (v2 == null) return 1;
                        if (v1 != null) {
                            // Strings are compared case-insensitively by lowercasing both.
                            // Example: "apple" vs "Banana" gives "apple" < "banana", whereas plain
                            // compareTo would put "Banana" first because 'B' sorts before 'a'.
                            if (v1 instanceof String && v2 instanceof String) {
                                String str1 = ((String)v1).toLowerCase();
                                String str2 = ((String)v2).toLowerCase();
                                return str1.compareTo(str2);
                            }
                            return v1.compareTo(v2);
                        } else {
                            return -1;
                        }
                    } else {
                        return 1;
                    }
                } else {
                    return -1;
                }
            }
        });
        return columnSortHandler;
    }

    protected void updateList(final List<E> list, final CellTable<E> table, List<E> result) {
        // Replaces the list contents rather than appending.
        updateList(list, table, result, true);
    }

    /**
     * list should be the list the ListHandlers were built on. Otherwise the re-fired sort event
     * sorts a different list from the one that was filled.
     */
    protected void updateList(final List<E> list, final CellTable<E> table, List<E> result, boolean clear) {
        if (clear) {
            list.clear();
        }
        list.addAll(result);
        // An empty list leaves the selection unchanged. The element selected is the list's first
        // element before the re-sort runs, so after sorting it need not be the top row.
        if (list.size() > 0) {
            selectionModel.setSelected(list.get(0), true);
        }
        // Re-firing with the table's current sort list makes the registered handlers sort the
        // newly loaded rows by the active column.
        ColumnSortEvent.fire(table, table.getColumnSortList());
        table.redraw();
    }
}

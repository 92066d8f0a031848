/*
 * Shows the log entries of one VM in a sortable, paged cell table. setVm stores the VM and asks
 * the async service for its entries. The callback drops any reply that belongs to a VM other than
 * the current one; otherwise it copies the entries into the list data provider bound to the table
 * and re-fires the current sort. Columns and the date sort handler are built once, in the
 * constructor, and the date column is pushed as the initial sort so the newest entries come first.
 */
package com.branovia.vmanage.server.client.modules.servers.settings.logs;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.ColumnSortEvent;
import com.google.gwt.user.cellview.client.IdentityColumn;
import com.google.gwt.user.cellview.client.TextColumn;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.view.client.ListDataProvider;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.vmanage.server.client.commons.DateTimeUtils;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.controllers.BaseTableController;
import com.branovia.vmanage.server.client.controllers.DefaultAsyncCallback;
import com.branovia.vmanage.server.client.model.CLogEntry;
import com.branovia.vmanage.server.client.model.CVm;
import com.branovia.vmanage.server.client.model.TextEllipsisColumn;
import com.branovia.vmanage.server.client.modules.logs.LogsController;
import com.branovia.vmanage.server.client.service.GwtServiceAsync;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

@Singleton
public class ServerLogsController extends BaseTableController<CLogEntry> {

    private static ManagerMessages messages = GinInjector.INSTANCE
	    .getMessages();
    private GwtServiceAsync service;
    private ServerLogsLayout layout;
    private ServerLogsTable table;
    private ListDataProvider<CLogEntry> dataProvider;
    /**
     * Last successful fetch result; replaced as a whole on each reply and copied into the
     * provider's list rather than shared with it.
     */
    private List<CLogEntry> list = new ArrayList<CLogEntry>();
    private CVm vm;

    @Inject
    public ServerLogsController(final ServerLogsLayout aLayout,
	    ServerLogsTable aTable, final GwtServiceAsync service) {
	super(aTable);
	layout = aLayout;
	table = aTable;
	this.service = service;
	dataProvider = new ListDataProvider<CLogEntry>();
	dataProvider.addDataDisplay(aTable);
	// Must run after the data provider exists, because the date sort handler is built around
	// dataProvider.getList().
	createColumns();
    }

    /**
     * The VM must not be null, since update reads its machine id right away.
     */
    public void setVm(CVm cVm) {
	vm = cVm;
	update();
    }

    public IsWidget getWidget() {
	return layout;
    }

    private void update() {
	// The VM is captured by reference and compared by identity in the callback: if the user picks
	// VM A and then B, A's late reply is ignored and B's rows stay.
	final CVm requestedVm = vm;
	service.getLogEntries(vm.getMachineId(),
		new DefaultAsyncCallback<List<CLogEntry>>() {
		    @Override
		    public void onSuccess(List<CLogEntry> result) {
			if (requestedVm != vm) {
			    return;
			}
			list = result;
			invalidate();
		    }
		});
    }

    private void invalidate() {
	// Clearing and refilling keeps the same list instance that the sort handler was given;
	// assigning a new list would leave the handler sorting a list the table no longer shows.
	dataProvider.getList().clear();
	dataProvider.getList().addAll(list);
	table.redraw();
	// Re-firing the sort orders the freshly loaded rows by the current sort column, which is the
	// date column by default.
	ColumnSortEvent.fire(table, table.getColumnSortList());
    }

    private void createColumns() {
	Column<CLogEntry, String> typeColumn = new LogsController.TypeImageColumn();
	table.addColumn(typeColumn, messages.controllersServerLogsTableType());
	table.setColumnWidth(typeColumn, "30px");

	TextColumn<CLogEntry> dateColumn = new TextEllipsisColumn(
		new Function<CLogEntry, String>() {
		    @Override
		    public String apply(@Nullable CLogEntry input) {
			// A null row gives null; a row whose date formats to null gives an empty cell.
			return input == null ? null : Strings
				.nullToEmpty(DateTimeUtils.dateToString(input
					.getDate()));
		    }
		});
	table.addColumn(dateColumn, messages.controllersServerLogsTableDate());
	table.setColumnWidth(dateColumn, "160px");

	TextColumn<CLogEntry> messageColumn = new TextEllipsisColumn(
		new Function<CLogEntry, String>() {
		    @Override
		    public String apply(@Nullable CLogEntry input) {
			return input == null ? null : Strings
				.nullToEmpty(input.getMessage());
		    }
		});
	table.addColumn(messageColumn,
		messages.controllersServerLogsTableMessage());

	IdentityColumn<CLogEntry> detailsColumn = new IdentityColumn(
		new LogsController.DetailsSettingsCell(new LogsController.DetailsColumnRenderer()));
	table.addColumn(detailsColumn,
		messages.controllersServerLogsTableDetails());
	table.setColumnWidth(detailsColumn, "30px");

	ColumnSortEvent.ListHandler<CLogEntry> dateSortHandler = new ColumnSortEvent.ListHandler<CLogEntry>(
		dataProvider.getList());

	dateSortHandler.setComparator(dateColumn,
		new Comparator<CLogEntry>() {
		    @Override
		    public int compare(CLogEntry e1, CLogEntry e2) {
			// Arguments are swapped, so the order is descending: newest first.
			return nullToSomeDate(e2.getDate()).compareTo(
				nullToSomeDate(e1.getDate()));
		    }

		    // A missing date is treated as the current time, so such entries sort as the newest.
		    private Date nullToSomeDate(Date date) {
			if (date == null) {
			    return new Date();
			}

			return date;
		    }
		});
	table.addColumnSortHandler(dateSortHandler);
	// Makes the date column the starting sort, applied when invalidate fires the sort event.
	table.getColumnSortList().push(dateColumn);
    }
}

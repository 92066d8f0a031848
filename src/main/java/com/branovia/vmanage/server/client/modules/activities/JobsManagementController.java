/*
 * A singleton controller for a paged table of agent task items, shown inside a popup that
 * configure opens. configure records an optional task id, starts periodic refresh and shows the
 * layout; closing the popup clears filters and rows, saves the table configuration and hands
 * periodic refresh back to the activities controller. createColumns pairs each visible column with
 * a configuration whose text value provider returns a null-free string. getPage fetches one page
 * through GwtServiceAsync; appendSpecifiedFilter narrows the query to the task id; export fetches
 * every matching entry instead. The details column opens a dialog only for rows that carry error
 * data.
 */
package com.branovia.vmanage.server.client.modules.activities;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.gwt.cell.client.AbstractSafeHtmlCell;
import com.google.gwt.cell.client.SafeHtmlCell;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.text.shared.SafeHtmlRenderer;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.ColumnSortEvent;
import com.google.gwt.user.cellview.client.IdentityColumn;
import com.google.gwt.user.cellview.client.TextColumn;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.view.client.SingleSelectionModel;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.model.shared.ClientTable;
import com.branovia.model.shared.MatcherType;
import com.branovia.vmanage.server.client.commons.DateTimeUtils;
import com.branovia.vmanage.server.client.commons.ExportReportType;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.commons.widgets.button.DropDownMenu;
import com.branovia.vmanage.server.client.controllers.AgentImageColumn;
import com.branovia.vmanage.server.client.controllers.AgentTaskStatusColumn;
import com.branovia.vmanage.server.client.controllers.DefaultAsyncCallback;
import com.branovia.vmanage.server.client.controllers.PageConfigurableTableController;
import com.branovia.vmanage.server.client.model.CAgentTaskElement;
import com.branovia.vmanage.server.client.model.CColumnConfigurationImpl;
import com.branovia.vmanage.server.client.model.PageResult;
import com.branovia.vmanage.server.client.model.TextEllipsisColumn;
import com.branovia.vmanage.server.client.modules.servers.messages.ServersMessages;
import com.branovia.vmanage.server.client.service.GwtServiceAsync;
import com.branovia.vmanage.server.client.widgets.AgentTaskElementDetails;
import com.branovia.vmanage.server.client.widgets.TitledPopupPanel;
import com.branovia.vmanage.server.shared.Tool;
import com.branovia.vmanage.server.shared.filter.IpAddressComparator;

import java.util.Comparator;

@Singleton
public class JobsManagementController extends PageConfigurableTableController<CAgentTaskElement>{
	private static final int PAGE_SIZE = 20;
	
	/**
	 * Both message bundles are read from GinInjector.INSTANCE once, when the class is loaded, and
	 * are shared by every column, renderer and cell below.
	 */
	private static final ManagerMessages messages = GinInjector.INSTANCE.getMessages();
	private static final ServersMessages serversMessages = GinInjector.INSTANCE.getServersMessages();
	
	private final JobsManajementTable jobsManagementTable;
	private final JobsManagementLayout layout;

	private static final int JOB_ID_COLUMN_SIZE = 50;
	private static final int TASK_NAME_COLUMN_SIZE = 50;
	private static final int SERVER_COLUMN_SIZE = 50;
	private static final int SERVER_NAME_COLUMN_SIZE = 50;
	private static final int IP_COLUMN_SIZE = 50;
	private static final int PRODUCT_COLUMN_SIZE = 60;
	private static final int PROGRESS_COLUMN_SIZE = 150;
	private static final int TICKET_ID_COLUMN_SIZE = 60;
	private static final int PACKAGE_COLUMN_SIZE = 60;
	private static final int START_TIME_COLUMN_SIZE = 60;
	private static final int END_TIME_COLUMN_SIZE = 60;
	private static final int DETAILS_COLUMN_SIZE = 100;
	private static final int INITIATED_BY_COLUMN_SIZE = 60;
	
	private static final String DETAILS_BUTTON_ID = "expand_details";

	/**
	 * Holds at most one selected row; the sort handler registered in the constructor empties it.
	 */
	private final SingleSelectionModel<CAgentTaskElement> expandedRows = new SingleSelectionModel<CAgentTaskElement>();
	
	private TitledPopupPanel popup;
	/**
	 * Null means no extra filter is added by appendSpecifiedFilter; it is replaced on each
	 * configure call.
	 */
	private Long taskId;
	
	@Inject
	public JobsManagementController(final JobsManagementLayout layout, final JobsManajementTable table, final GwtServiceAsync service) {
		// The superclass is built first; only after that can service be assigned and table, pager
		// and layout be wired together.
		super(table, ClientTable.JOBS_MANAGEMENT_TABLE, CAgentTaskElement.class);
		this.service = service;
		this.layout = layout;
		this.jobsManagementTable = table;
		// The page size is set before the table is handed to the layout with its pager.
		jobsManagementTable.setPageSize(PAGE_SIZE);
		layout.setTable(jobsManagementTable, getPager());
		setLayoutHandler(layout);

		jobsManagementTable.addColumnSortHandler(new ColumnSortEvent.Handler() {
			@Override
			public void onColumnSort(ColumnSortEvent event) {
				// Selecting null with true leaves SingleSelectionModel with no selected object, so
				// any sort clears the selected row.
				expandedRows.setSelected(null, true);
			}
		});
	}

	/**
	 * Must run before the layout's close button is used, since onCloseButton hides the popup
	 * created here. Each call builds a fresh popup and registers its close handler on that popup
	 * only.
	 */
	public void configure(Long taskId) {
		this.taskId = taskId;

		startPeriodicRefresh();
		
		popup = new TitledPopupPanel("Task List");
		popup.addStyleName("jobs_management_max_width");
		popup.setWidget(getWidget());
		
		// center() already shows the popup, so elements inside the attached layout are in the
		// document by the lookup below; if no element has that id, getElementById returns null and
		// the next line throws.
		popup.center();
		Element element = DOM.getElementById("jobs_management_loading");
		element.addClassName("controller_loading_in_progress");
		popup.show();
		
		// The handler runs whenever this popup hides, whether from onCloseButton or elsewhere.
		popup.addCloseHandler(new CloseHandler<PopupPanel>() {
			@Override
			public void onClose(CloseEvent<PopupPanel> event) {
				clearFilters();
				list.clear();
				jobsManagementTable.setRowCount(0);
				// The table configuration is saved before refresh stops; failures go to the
				// default callback handling.
				service.updateTableConfig(getTableConfiguration(), new DefaultAsyncCallback<>());
				
				stopPeriodicRefresh();
				// Periodic refresh passes back to the activities controller once this table stops
				// refreshing.
				GinInjector.INSTANCE.getActivitiesController().startPeriodicRefresh();
			}
		});
	}

	@Override
	public IsWidget getWidget() {
		return layout;
	}

	@Override
	protected void createColumns() {
		
		// Every configuration receives columnsConfiguration.size() at the moment it is built, so
		// the order of the blocks in this method fixes those values.
		CColumnConfigurationImpl<CAgentTaskElement> progressCollectedConfig =
				new CColumnConfigurationImpl<CAgentTaskElement>("agentTaskItemStatus", messages.jobsManagementTableProgress(),
						true, columnsConfiguration.size(), PROGRESS_COLUMN_SIZE, PROGRESS_COLUMN_SIZE);
		// Unlike most columns, this one gets a second size argument and auto-expansion is off, and
		// its pixel width is also fixed on the table.
		progressCollectedConfig.setAutoExpandable(false);
		Function<CAgentTaskElement, String> progressProvider = new Function<CAgentTaskElement, String>() {
			@Override
			public String apply(CAgentTaskElement input) {
				// The switch throws NullPointerException on a null status; any status without a
				// case leaves statusName null, which nullToEmpty turns into an empty string.
				return Strings.nullToEmpty(getStatusName(input.getStatus()));
			}

			private String getStatusName(AgentTaskItemStatus status) {
				String statusName = null;

				switch (status) {
				case CANCELLED:
					statusName = messages.controllersTaskCancelled();
					break;
				case DONE:
					statusName = messages.controllersTaskCompleted();
					break;
				case FAILED:
					statusName = messages.controllersTaskFailed();
					break;
				case QUEUED:
					statusName = messages.controllersTaskRunning();
					break;
				case UNKNOWN:
					statusName = messages.controllersTaskInQueue();
					break;
				default:
					break;

				}

				return statusName;
			}
		};
		// The visible cell is drawn by AgentTaskStatusColumn, while the configuration gets the
		// status text through progressProvider.
		Column<CAgentTaskElement, SafeHtml> taskStatusColumn = new AgentTaskStatusColumn(new SafeHtmlCell());
		progressCollectedConfig.setValueProvider(progressProvider);
		baseTable.setColumnWidth(taskStatusColumn, PROGRESS_COLUMN_SIZE, Style.Unit.PX);
		doAddColumn(progressCollectedConfig, taskStatusColumn, new FilterValuesMenuHandler());


		CColumnConfigurationImpl<CAgentTaskElement> taskNameColumnConfig =
				new CColumnConfigurationImpl<CAgentTaskElement>("action", messages.jobsManagementTableTaskName(), true,
						columnsConfiguration.size(), TASK_NAME_COLUMN_SIZE);

		Function<CAgentTaskElement, String> taskNameFunction = new Function<CAgentTaskElement, String>() {
			@Override
			public String apply(CAgentTaskElement entry) {
				return Strings.nullToEmpty(entry.getName());
			}
		};

		// The same function both renders the cell and serves as the configuration's value
		// provider, so the displayed and provided text always match.
		TextColumn<CAgentTaskElement> taskNameColumn = new TextEllipsisColumn(taskNameFunction);
		taskNameColumnConfig.setValueProvider(taskNameFunction);
		doAddColumn(taskNameColumnConfig, taskNameColumn, new FilterValuesMenuHandler());


		CColumnConfigurationImpl<CAgentTaskElement> vmColumnConfig =
				new CColumnConfigurationImpl<CAgentTaskElement>("serverName", messages.jobsManagementTableServer(), true,
						columnsConfiguration.size(), SERVER_COLUMN_SIZE);

		Function<CAgentTaskElement, String> vmFunction = new Function<CAgentTaskElement, String>() {
			@Override
			public String apply(CAgentTaskElement entry) {
				return Strings.nullToEmpty(entry.getServerDescription());
			}
		};

		TextEllipsisColumn<CAgentTaskElement> vmColumn = new TextEllipsisColumn(vmFunction);
		vmColumnConfig.setValueProvider(vmFunction);
		// The server columns, IP and ticket id use the default filter menu handler; the others
		// choose specific handlers.
		doAddColumn(vmColumnConfig, vmColumn, getDefaultFilterMenuHandler());


		CColumnConfigurationImpl<CAgentTaskElement> vmColumnNameConfig =
				new CColumnConfigurationImpl<CAgentTaskElement>("serverRealName", messages.jobsManagementTableServerName(), false,
						columnsConfiguration.size(), SERVER_NAME_COLUMN_SIZE);

		Function<CAgentTaskElement, String> vmNameFunction = new Function<CAgentTaskElement, String>() {
			@Override
			public String apply(CAgentTaskElement entry) {
				return Strings.nullToEmpty(entry.getServerName());
			}
		};

		TextEllipsisColumn<CAgentTaskElement> vmNameColumn = new TextEllipsisColumn(vmNameFunction);
		vmColumnNameConfig.setValueProvider(vmNameFunction);
		doAddColumn(vmColumnNameConfig, vmNameColumn, getDefaultFilterMenuHandler());


		CColumnConfigurationImpl<CAgentTaskElement> ipColumnConfig =
				new CColumnConfigurationImpl<CAgentTaskElement>("ip", messages.jobsManagementTableIp(), true,
						columnsConfiguration.size(), IP_COLUMN_SIZE);

		Function<CAgentTaskElement, String> ipFunction = new Function<CAgentTaskElement, String>() {
			@Override
			public String apply(CAgentTaskElement entry) {
				return Strings.nullToEmpty(entry.getIp());
			}
		};

		ipColumnConfig.setValueProvider(ipFunction);
		// The configuration is given the ip matcher type for single-value filtering.
		ipColumnConfig.setSingleValueFilterMatcher(MatcherType.ip);
		TextColumn<CAgentTaskElement> ipColumn = new TextEllipsisColumn(ipFunction);

		// The comparator orders by the raw getIp values, not the nullToEmpty strings shown, using
		// IpAddressComparator.
		ColumnSortEvent.ListHandler<CAgentTaskElement> ipColumnSortHandler = new ColumnSortEvent.ListHandler<CAgentTaskElement>(list);
		ipColumnSortHandler.setComparator(ipColumn, new Comparator<CAgentTaskElement>() {
			private Comparator<String> ipComporator = new IpAddressComparator();

			@Override
			public int compare(CAgentTaskElement e1, CAgentTaskElement e2) {
				return ipComporator.compare(e1.getIp(), e2.getIp());
			}
		});
		doAddColumn(ipColumnConfig, ipColumn, getDefaultFilterMenuHandler());


		CColumnConfigurationImpl<CAgentTaskElement> productColumnConfig =
				new CColumnConfigurationImpl<CAgentTaskElement>("agent", messages.jobsManagementTableProduct(), true,
						columnsConfiguration.size(), PRODUCT_COLUMN_SIZE);

		// A row without a tool yields an empty string; a tool with a null display name also yields
		// an empty string.
		Function<CAgentTaskElement, String> valueProvider = new Function<CAgentTaskElement, String>() {

			@Override
			public String apply(final CAgentTaskElement input) {
				if(input.getTool() != null) {
					return Strings.nullToEmpty(input.getTool().getDisplayName());
				} else {
					return "";
				}
			}
		};

		// The cell shows the tool through ImageColumn, while the configuration gets the tool's
		// display name through valueProvider.
		ImageColumn settingsColumn = new ImageColumn();
		productColumnConfig.setValueProvider(valueProvider);
		doAddColumn(productColumnConfig, settingsColumn, new FilterValuesMenuHandler());

		CColumnConfigurationImpl<CAgentTaskElement> packageColumnConfig =
				new CColumnConfigurationImpl<CAgentTaskElement>("packageName", messages.jobsManagementTableService(), false,
						columnsConfiguration.size(), PACKAGE_COLUMN_SIZE);

		Function<CAgentTaskElement, String> packageFunction = new Function<CAgentTaskElement, String>() {
			@Override
			public String apply(CAgentTaskElement entry) {
				return Strings.nullToEmpty(entry.getPackageName());
			}
		};

		TextColumn<CAgentTaskElement> packageColumn = new TextEllipsisColumn(packageFunction);
		packageColumnConfig.setValueProvider(packageFunction);
		doAddColumn(packageColumnConfig, packageColumn, new FilterValuesMenuHandler());


		CColumnConfigurationImpl<CAgentTaskElement> jobsIdColumnConfig =
				new CColumnConfigurationImpl<CAgentTaskElement>("jobId", messages.jobsManagementTableJobId(), false,
						columnsConfiguration.size(), JOB_ID_COLUMN_SIZE);

		Function<CAgentTaskElement, String> jobsIdFunction = new Function<CAgentTaskElement, String>() {
			@Override
			public String apply(CAgentTaskElement entry) {
				// String.valueOf never returns null, so nullToEmpty has no effect here; a null
				// object id would show as the text null.
				return Strings.nullToEmpty(String.valueOf(entry.getJobId()));
			}
		};

		TextColumn<CAgentTaskElement> jobsIdColumn = new TextEllipsisColumn(jobsIdFunction);
		jobsIdColumnConfig.setValueProvider(jobsIdFunction);
		// Job id is the only column here with a numeric filter handler.
		doAddColumn(jobsIdColumnConfig, jobsIdColumn, new NumericFilterMenuHandler());


		CColumnConfigurationImpl<CAgentTaskElement> ticketIdColumnConfig =
				new CColumnConfigurationImpl<CAgentTaskElement>("ticketId", messages.jobsManagementTableTicketId(), false,
						columnsConfiguration.size(), TICKET_ID_COLUMN_SIZE);

		Function<CAgentTaskElement, String> ticketIdFunction = new Function<CAgentTaskElement, String>() {
			@Override
			public String apply(CAgentTaskElement entry) {
				return Strings.nullToEmpty(entry.getTicketId());
			}
		};

		TextColumn<CAgentTaskElement> ticketIdColumn = new TextEllipsisColumn(ticketIdFunction);
		ticketIdColumnConfig.setValueProvider(ticketIdFunction);
		doAddColumn(ticketIdColumnConfig, ticketIdColumn, getDefaultFilterMenuHandler());


		CColumnConfigurationImpl<CAgentTaskElement> startTimeColumnConfig =
				new CColumnConfigurationImpl<CAgentTaskElement>("startDate", messages.tableStartTime(), false,
						columnsConfiguration.size(), START_TIME_COLUMN_SIZE);

		Function<CAgentTaskElement, String> startTimeFunction = new Function<CAgentTaskElement, String>() {
			@Override
			public String apply(CAgentTaskElement entry) {
				// A null date from DateTimeUtils.dateToString becomes an empty string here, and
				// the same holds for the end time column below.
				return Strings.nullToEmpty(DateTimeUtils.dateToString(entry.getStartDate()));
			}
		};

		TextColumn<CAgentTaskElement> startTimeColumn = new TextEllipsisColumn(startTimeFunction);
		startTimeColumnConfig.setValueProvider(startTimeFunction);
		doAddColumn(startTimeColumnConfig, startTimeColumn, new DateFilterValuesMenuHandler());


		CColumnConfigurationImpl<CAgentTaskElement> endTimeColumnConfig =
				new CColumnConfigurationImpl<CAgentTaskElement>("endDate", messages.tableEndTime(), false,
						columnsConfiguration.size(), END_TIME_COLUMN_SIZE);

		Function<CAgentTaskElement, String> endTimeFunction = new Function<CAgentTaskElement, String>() {
			@Override
			public String apply(CAgentTaskElement entry) {
				return Strings.nullToEmpty(DateTimeUtils.dateToString(entry.getEndDate()));
			}

		};

		TextColumn<CAgentTaskElement> endTimeColumn = new TextEllipsisColumn(endTimeFunction);
		endTimeColumnConfig.setValueProvider(endTimeFunction);
		doAddColumn(endTimeColumnConfig, endTimeColumn, new DateFilterValuesMenuHandler());   

		CColumnConfigurationImpl<CAgentTaskElement> initiatedByConfig =
				new CColumnConfigurationImpl<CAgentTaskElement>("user", messages.controllersAgentTaskTableInitiatedBy(), true,
						columnsConfiguration.size(), INITIATED_BY_COLUMN_SIZE);

		Function<CAgentTaskElement, String> initiatedByFunction = new Function<CAgentTaskElement, String>() {
			@Override
			public String apply(CAgentTaskElement input) {
				return Strings.nullToEmpty(input.getInitiatedBy());
			}
		};

		TextColumn<CAgentTaskElement> initiatedByColumn = new TextEllipsisColumn(initiatedByFunction);
		initiatedByConfig.setValueProvider(initiatedByFunction);
		doAddColumn(initiatedByConfig, initiatedByColumn, new FilterValuesMenuHandler());


		CColumnConfigurationImpl<CAgentTaskElement> detailsColumnConfig =
				new CColumnConfigurationImpl<CAgentTaskElement>("jobs_management_details",
						messages.jobsManagementTableDetails(), true, columnsConfiguration.size(), DETAILS_COLUMN_SIZE, DETAILS_COLUMN_SIZE);

		detailsColumnConfig.setAutoExpandable(false);
		// IdentityColumn passes the whole row to DetailsSettingsCell, so the cell can check error
		// data and open the dialog for that row.
		Column<CAgentTaskElement, CAgentTaskElement> detailsColumn =
				new IdentityColumn<CAgentTaskElement>(new DetailsSettingsCell(new DetailsColumnRenderer()));
		detailsColumn.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
		// The configuration's value for this column is the row's error data, even though the cell
		// shows only an icon.
		detailsColumnConfig.setValueProvider(new Function<CAgentTaskElement, String>() {
			@Override
			public String apply(CAgentTaskElement input) {
				return Strings.nullToEmpty(input.getErrorData());
			}
		});
		// The table width is set to 30 px, narrower than the DETAILS_COLUMN_SIZE given to the
		// configuration.
		baseTable.setColumnWidth(detailsColumn, 30, Style.Unit.PX);
		// The two-argument overload is used, so this column gets no filter handler.
		doAddColumn(detailsColumnConfig, detailsColumn);
	}

	private void setLayoutHandler(final JobsManagementLayout layout) {
		layout.init(new JobsManagementLayout.Handler() {
			@Override
			public void onTableSettingsClick() {
				// The table is redrawn right after the settings popup is opened.
				new TableSettingsHandler().openSettingsPopup();
				baseTable.redraw();
			}

			@Override
			public void onExportClick() {
				// A new menu anchored on the export button is built on every click, with an HTML
				// item and a CSV item.
				DropDownMenu menu = new DropDownMenu(layout.getExportButton());
				menu.addMenuItem(serversMessages.generateServersReportHtml(), createReport(menu, ExportReportType.HTML))
				    .addMenuItem(serversMessages.generateServersReportCsv(), createReport(menu, ExportReportType.CSV))
				    .show();
			}
			
			private ClickHandler createReport(final DropDownMenu menu, final ExportReportType type) {
				return new ClickHandler() {
					@Override
					public void onClick(ClickEvent event) {
						// Export asks for all matching entries through getAllEntriesPageQuery
						// instead of the page shown, so a report is not limited to PAGE_SIZE rows.
						service.getAgentTaskItemsByQuery(getAllEntriesPageQuery(), createReportCallback(type, menu));		
					}
				};
			}
	
			private DefaultAsyncCallback<PageResult<CAgentTaskElement>> createReportCallback(final ExportReportType type, final DropDownMenu menu) {
				return new DefaultAsyncCallback<PageResult<CAgentTaskElement>>() {
					@Override
					public void onSuccess(PageResult<CAgentTaskElement> result) {
						// The report title comes from the jobs management tab message; the menu is
						// hidden after a success or a failure.
						setReportResponse(result.getEntries(), messages.widgetsJobsManagementTab(), type);
						menu.hide();
					}
					
					@Override
					public void onFailureDo(Throwable caught) {
						menu.hide();
					}
				};
			}

			@Override
			public void onCloseButton() {
				// The tab is marked inactive before the popup hides; hiding then runs the close
				// handler registered in configure.
				setActiveTab(false);
				popup.hide();
			}
		});
	}

	/**
	 * A row counts as having details only when getErrorData is neither null nor empty; the
	 * renderer and the click handler both use this check.
	 */
	private boolean hasObjectDetails(CAgentTaskElement object) {
		return !Strings.isNullOrEmpty(object.getErrorData());
	}

	/**
	 * Renders the details icon for a row; rows without details get a dimmed style and a no-details
	 * tooltip.
	 */
	private class DetailsColumnRenderer implements SafeHtmlRenderer<CAgentTaskElement> {

		@Override
		public SafeHtml render(CAgentTaskElement object) {
			SafeHtmlBuilder sb = new SafeHtmlBuilder();

			String style = "cursor_pointer";
			String tooltipText = messages.baseViewDetails();
			if (!hasObjectDetails(object)) {
				style = "opacity_content";
				tooltipText = messages.baseNoDetails();
			}

			// The link id is DETAILS_BUTTON_ID followed by the row id, so row 42 gets the id
			// expand_details42.
			sb.appendHtmlConstant("<a class=\"" + style + "\" title=\"" + tooltipText+
					"\" id=\"" + DETAILS_BUTTON_ID + object.getId() +
					"\"><img src=\"" + "style/icons30/details.png" + "\" alt=\"wrench\" height=\"20\" width=\"20\"/>" +
					"</a>");

			return sb.toSafeHtml();
		}

		@Override
		public void render(CAgentTaskElement object, SafeHtmlBuilder builder) {
			// Delegates to the single-argument render, so both overloads produce the same markup.
			builder.append(render(object));
		}

	}

	/**
	 * Supplies the tool, its display name as the title, and the package name for the product
	 * column's image.
	 */
	private class ImageColumn extends AgentImageColumn<CAgentTaskElement> {

		public ImageColumn() {
			super(new SafeHtmlCell());
		}
		@Override
		protected String getTitle(CAgentTaskElement object) {
			// When the tool exists its display name is returned as is, even if null; only a
			// missing tool gives an empty string.
			String result = "";
			
			if(object.getTool() != null) {
				result = object.getTool().getDisplayName();
			}
			
			return result;
		}

		@Override
		protected Tool getTool(CAgentTaskElement object) {
			Tool result = null;
			
			if(object.getTool() != null) {
				result = object.getTool();
			}
			
			return result;
		}
		
		@Override
		protected String getPackageName(CAgentTaskElement object) {
			return object.getPackageName();
		}

	}

	private class DetailsSettingsCell extends AbstractSafeHtmlCell<CAgentTaskElement> {
		public DetailsSettingsCell(SafeHtmlRenderer<CAgentTaskElement> renderer) {
			// click and keydown are registered as consumed events, so onBrowserEvent receives
			// both; only click acts below.
			super(renderer, "click", "keydown");
		}

		@Override
		protected void render(Context context, SafeHtml data, SafeHtmlBuilder sb) {
			// A null rendering appends nothing, leaving the cell empty.
			if (data != null) {
				sb.append(data);
			}
		}

		@Override
		public void onBrowserEvent(Context context, Element parent,
				CAgentTaskElement object, NativeEvent event,
				ValueUpdater<CAgentTaskElement> valueUpdater) {

			// The superclass handling runs first for every event, including keydown, before the
			// click check.
			super.onBrowserEvent(context, parent, object, event, valueUpdater);
			// The type is trimmed and lowercased before comparing, so a click reported in
			// different case still matches.
			String type = event.getType().trim().toLowerCase();
			if (type.equals("click")) {
				// Clicks on rows without error data do nothing, matching the dimmed icon the
				// renderer shows for them.
				if (!hasObjectDetails(object)) {
					return;
				}

				// A new dialog is built on each click and shown by center(); its cancel handler
				// only hides it.
				final TitledPopupPanel detailsDialog = new TitledPopupPanel(messages.baseDetails());
				AgentTaskElementDetails details = new AgentTaskElementDetails();
				details.init(object);
				details.setCancelHandler(() -> detailsDialog.hide());
				detailsDialog.setWidget(details);

				detailsDialog.center();
			}
		}
	}

	@Override
	protected void getPage() {
		// Only the current page is fetched through getPageQuery; failures are left to
		// DefaultAsyncCallback.
		service.getAgentTaskItemsByQuery(getPageQuery(), new DefaultAsyncCallback<PageResult<CAgentTaskElement>>() {
			@Override
			public void onSuccess(PageResult<CAgentTaskElement> result) {
				updateContent(result);
				
				// After the rows update, the activities controller is asked to resize its columns.
				GinInjector.INSTANCE.getActivitiesController().resizeColumns();
			}
		});
	}

	@Override
	protected void appendSpecifiedFilter(final JSONObject filtersJson) {
		// With taskId 7 the filter object gets "jobId": 7; with a null taskId no entry is added
		// and every task's items can match.
		if (taskId != null) {
			filtersJson.put("jobId", new JSONNumber(taskId));
		}
	}

	@Override
	protected String getDefaultSortColumn() {
		// The key matches the start time column configuration, so rows are sorted by start date
		// unless another sort is chosen.
		return "startDate";
	}
}

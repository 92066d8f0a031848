/*
 * Runs a paged GWT table of agent task activities: the constructor hands the table and pager to
 * the layout, createColumns builds each column together with a CColumnConfigurationImpl that gets
 * the same text function, and getPage fetches a page asynchronously and passes it to
 * updateContent. The status column draws a stacked progress bar whose inline mouse handlers call
 * window functions exported by the column, which show or hide a popup of per-state counts.
 * Clicking the details icon or the layout's view-all action goes through openTasksPopup, which
 * stops periodic refresh before handing off to the jobs management controller. Sorting clears the
 * single selection in expandedRows.
 */
package com.branovia.vmanage.server.client.modules.activities;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.gwt.cell.client.AbstractSafeHtmlCell;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.SafeHtmlCell;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.Style;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.text.shared.SafeHtmlRenderer;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.IdentityColumn;
import com.google.gwt.user.cellview.client.TextColumn;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.view.client.SingleSelectionModel;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.model.shared.ClientTable;
import com.branovia.vmanage.server.client.commons.CommonResources;
import com.branovia.vmanage.server.client.commons.DateTimeUtils;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.controllers.DefaultAsyncCallback;
import com.branovia.vmanage.server.client.controllers.PageConfigurableTableController;
import com.branovia.vmanage.server.client.model.CAgentTaskActivities;
import com.branovia.vmanage.server.client.model.CAgentTaskProgress;
import com.branovia.vmanage.server.client.model.CColumnConfigurationImpl;
import com.branovia.vmanage.server.client.model.PageResult;
import com.branovia.vmanage.server.client.model.TextEllipsisColumn;

@Singleton
public class ActivitiesController extends PageConfigurableTableController<CAgentTaskActivities> {
	/**
	 * Rows per page, applied in the constructor through table.setPageSize.
	 */
	private static final int PAGE_SIZE = 20;

	/**
	 * Read from the static injector as the field is initialized, so it is set before the
	 * constructor body and every column heading can use it.
	 */
	private final ManagerMessages messages = GinInjector.INSTANCE.getMessages();
	private final ActivitiesLayout layout;

	/**
	 * Sizes passed to each column's configuration; the status value is also set on the table as a
	 * pixel width.
	 */
	private static final int STATUS_COLUMN_SIZE = 150;
	private static final int DESCRIPTION_COLUMN_SIZE = 70;
	private static final int DETAILS_COLUMN_SIZE  = 120;

	private static final int SERVERS_COLUMN_SIZE = 220;
	private static final int SERVERS_NAMES_COLUMN_SIZE = 220;
	private static final int START_TIME_COLUMN_SIZE = 70;
	private static final int END_TIME_COLUMN_SIZE = 70;
	private static final int INITIATED_BY_COLUMN_SIZE = 120;
	private static final int TASK_ID_COLUMN_SIZE = 30;


	/**
	 * Prefix for the per-row anchor id built by DetailsColumnRenderer: a task with id 42 gets
	 * "expand_details42".
	 */
	private static final String DETAILS_BUTTON_ID = "expand_details";

	/**
	 * Single-row selection that the sort handler resets with setSelected(null, true) on every
	 * column sort.
	 */
	private final SingleSelectionModel<CAgentTaskActivities> expandedRows = new SingleSelectionModel<CAgentTaskActivities>();


	/**
	 * Page size is set before the layout receives the table and pager, and the layout handler is
	 * wired before the sort handler is added.
	 */
	@Inject
	public ActivitiesController(final ActivitiesLayout layout, final ActivitiesTable table) {
		super(table, ClientTable.ACTIVITIES_TABLE, CAgentTaskActivities.class);
		this.layout = layout;
		table.setPageSize(PAGE_SIZE);
		layout.setTable(table, getPager());
		setLayoutHandler(layout);
		table.addColumnSortHandler(event -> expandedRows.setSelected(null, true));
	}

	@Override
	public IsWidget getWidget() {
		return layout;
}

	@Override
	protected void createColumns() {

		// shared variables for the columns to be added
		CColumnConfigurationImpl<CAgentTaskActivities> columnConfig;
		TextColumn<CAgentTaskActivities> column;
		Column<CAgentTaskActivities, SafeHtml> statusColumn;
		Function<CAgentTaskActivities, String> valueFunction;


		//StateColumn
		String columnId = "agentTaskStatus";
		String columnHeading = messages.activitiesTableStatus();

		// The position argument is the size of columnsConfiguration read before this column's
		// doAddColumn call, so the order of the blocks below sets each configuration's index.
		columnConfig = new CColumnConfigurationImpl<CAgentTaskActivities>(columnId, columnHeading, true, columnsConfiguration.size(), STATUS_COLUMN_SIZE, STATUS_COLUMN_SIZE);
		columnConfig.setAutoExpandable(false);

		// Gives the configuration a plain text status: a row with 3 in-progress tasks yields "In
		// Progress", a row with 0 in-progress tasks yields "Completed", and a null row also yields
		// "Completed"; the visible cell is drawn by ActivitiesStatusColumn instead.
		valueFunction = input -> {

			String value = "Completed";
			if (input != null) {
				if (input.getAgentTaskProgress().getInProgressTasks() > 0) {
					value = "In Progress";
				}
			}
			return value;
		};

		// SafeHtmlCell writes the SafeHtml from ActivitiesStatusColumn.getValue into the cell as
		// built.
		statusColumn = new ActivitiesStatusColumn(new SafeHtmlCell());
		columnConfig.setValueProvider(valueFunction);
		statusColumn.setHorizontalAlignment(Column.ALIGN_CENTER);
		baseTable.setColumnWidth(statusColumn, STATUS_COLUMN_SIZE, Style.Unit.PX);
		doAddColumn(columnConfig, statusColumn, new FilterValuesMenuHandler());


		//TypeNameColumn
		columnId = "action";
		columnHeading = messages.activitiesTableDescription();
		columnConfig = new CColumnConfigurationImpl<CAgentTaskActivities>(columnId, columnHeading, true, columnsConfiguration.size(), DESCRIPTION_COLUMN_SIZE);
		// A null action name becomes an empty string for both the cell and the configuration.
		valueFunction = input -> Strings.nullToEmpty(input.getActionName());
		column = new TextEllipsisColumn<CAgentTaskActivities>(valueFunction);
		columnConfig.setValueProvider(valueFunction);
		doAddColumn(columnConfig, column, new FilterValuesMenuHandler());

		//ServersColumn
		columnId = "activities_servers";
		columnHeading = messages.activitiesTableServers();
		columnConfig = new CColumnConfigurationImpl<CAgentTaskActivities>(columnId, columnHeading, true, columnsConfiguration.size(), SERVERS_COLUMN_SIZE, SERVERS_COLUMN_SIZE);
		// ServersColumn shows these details plus a "; and N others" suffix built from the row's
		// server count.
		valueFunction = input -> Strings.nullToEmpty(input.getServersDetails());
		Function<CAgentTaskActivities, String> serversFunction = valueFunction;
		column = new ServersColumn(serversFunction);
		columnConfig.setValueProvider(valueFunction);
		doAddColumn(columnConfig, column);

		//ServersNames
		columnId = "activities_servers_names";
		columnHeading = messages.activitiesTableServersNames();
		columnConfig = new CColumnConfigurationImpl<CAgentTaskActivities>(columnId, columnHeading, false, columnsConfiguration.size(), SERVERS_NAMES_COLUMN_SIZE, SERVERS_NAMES_COLUMN_SIZE);
		valueFunction = input -> Strings.nullToEmpty(input.getServersNamesDetails());
		column = new ServersColumn(valueFunction);
		columnConfig.setValueProvider(valueFunction);
		doAddColumn(columnConfig, column);

		//TASK ID
		columnId = "id";
		columnHeading = "Task ID";
		columnConfig = new CColumnConfigurationImpl<CAgentTaskActivities>(columnId, columnHeading, false, columnsConfiguration.size(), TASK_ID_COLUMN_SIZE, TASK_ID_COLUMN_SIZE);
		// The numeric id is turned into text for display, and NumericFilterMenuHandler is attached
		// to the column.
		valueFunction = input -> Strings.nullToEmpty(String.valueOf(input.getId()));
		column = new TextEllipsisColumn<CAgentTaskActivities>(valueFunction);
		columnConfig.setValueProvider(valueFunction);
		doAddColumn(columnConfig, column, new NumericFilterMenuHandler());

		//INITIATED_BY
		columnId = "user";
		columnHeading = messages.controllersAgentTaskTableInitiatedBy();
		columnConfig = new CColumnConfigurationImpl<CAgentTaskActivities>(columnId, columnHeading, true, columnsConfiguration.size(), INITIATED_BY_COLUMN_SIZE, INITIATED_BY_COLUMN_SIZE);
		valueFunction = input -> Strings.nullToEmpty(input.getInitiatedBy());
		column = new TextEllipsisColumn<CAgentTaskActivities>(valueFunction);
		columnConfig.setValueProvider(valueFunction);
		doAddColumn(columnConfig, column, new FilterValuesMenuHandler());

		//StartTimeColumn
		columnId = "createDate";
		columnHeading = messages.tableStartTime();
		columnConfig = new CColumnConfigurationImpl<CAgentTaskActivities>(columnId, columnHeading, true, columnsConfiguration.size(), START_TIME_COLUMN_SIZE, START_TIME_COLUMN_SIZE);
		// Create date is formatted through DateTimeUtils.dateToString; a null result becomes an
		// empty string.
		valueFunction = entry -> Strings.nullToEmpty(DateTimeUtils.dateToString(entry.getCreateDate()));
		column = new TextEllipsisColumn<CAgentTaskActivities>(valueFunction);
		columnConfig.setValueProvider(valueFunction);
		doAddColumn(columnConfig, column, new DateFilterValuesMenuHandler());

		//EndTimeColumn
		columnId = "endDate";
		columnHeading = messages.tableEndTime();
		columnConfig = new CColumnConfigurationImpl<CAgentTaskActivities>(columnId, columnHeading, true, columnsConfiguration.size(), END_TIME_COLUMN_SIZE, END_TIME_COLUMN_SIZE);
		valueFunction = entry -> Strings.nullToEmpty(DateTimeUtils.dateToString(entry.getEndDate()));
		column = new TextEllipsisColumn<CAgentTaskActivities>(valueFunction);
		columnConfig.setValueProvider(valueFunction);
		doAddColumn(columnConfig, column, new DateFilterValuesMenuHandler());

		//DETAILS
		columnId = "activities_task_details";
		columnHeading = messages.viewTasks();
		columnConfig = new CColumnConfigurationImpl<CAgentTaskActivities>(columnId, columnHeading, true, columnsConfiguration.size(), DETAILS_COLUMN_SIZE, DETAILS_COLUMN_SIZE);
		columnConfig.setAutoExpandable(false);
		// IdentityColumn passes the whole row to the cell, so the renderer and click handler can
		// read the row's id.
		Column<CAgentTaskActivities, CAgentTaskActivities> detailsColumn = new IdentityColumn<CAgentTaskActivities>(new DetailsSettingsCell(new DetailsColumnRenderer()));
		detailsColumn.setHorizontalAlignment(Column.ALIGN_CENTER);
		// Every row gets the same constant text in the configuration, since the cell shows only an
		// icon.
		columnConfig.setValueProvider(input -> Strings.nullToEmpty("View Tasks"));
		// The table width set here is 30 px, separate from the 120 handed to the configuration
		// above.
		baseTable.setColumnWidth(detailsColumn,30,Style.Unit.PX);
		doAddColumn(columnConfig, detailsColumn);

	}

	/**
	 * Cell that takes click and keydown events, draws the renderer's HTML and opens the tasks view
	 * for the row on click.
	 */
	private class DetailsSettingsCell extends AbstractSafeHtmlCell<CAgentTaskActivities> {

		public DetailsSettingsCell(SafeHtmlRenderer<CAgentTaskActivities> renderer) {
			super(renderer, new String[] {"click", "keydown"});
		}

		@Override
		protected void render(Context context, SafeHtml data, SafeHtmlBuilder sb) {
			// A null rendered value leaves the cell empty.
			if (data == null) {
				return;
			}
			sb.append(data);
		}

		@Override
		public void onBrowserEvent(Context context, Element parent, CAgentTaskActivities object, NativeEvent event, ValueUpdater<CAgentTaskActivities> valueUpdater) {
			super.onBrowserEvent(context, parent, object, event, valueUpdater);

			// Events without a type are ignored before any default action is prevented.
			if(event.getType() == null) return;

			// The type is trimmed and lower-cased before comparing; only "click" opens the tasks
			// view, while keydown reaches only preventDefault.
			String type = event.getType().trim().toLowerCase();

			if( type.equals("click") ){
				openTasksPopup(object.getId());
			}

			// Prevents the browser default for both handled event types, including the anchor's
			// default click action.
			event.preventDefault();
			return;
		}
	}


	/**
	 * Builds a clickable details icon wrapped in an anchor whose title is the localized view-tasks
	 * text.
	 */
	private class DetailsColumnRenderer implements SafeHtmlRenderer<CAgentTaskActivities> {

		@Override
		public SafeHtml render(CAgentTaskActivities object) {
			SafeHtmlBuilder sb = new SafeHtmlBuilder();

			String style = "cursor_pointer";
			String tooltipText = messages.viewTasks();
			sb.appendHtmlConstant("<a class=\"" + style + "\" title=\"" + tooltipText + "\" id=\"" + DETAILS_BUTTON_ID + object.getId() + "\">"
					+ "<img src=\"style/icons30/details.png\" alt=\"wrench\" height=\"20\" width=\"20\"/></a>");
			return sb.toSafeHtml();
		}

		@Override
		public void render(CAgentTaskActivities object, SafeHtmlBuilder builder) {
			// Delegates to the single-argument render so both overloads produce the same markup.
			builder.append(render(object));
		}
	}


	/**
	 * The settings action opens the table settings popup and then redraws the table; the view-all
	 * action passes a null task id.
	 */
	private void setLayoutHandler(final ActivitiesLayout layout){
		layout.init(new ActivitiesLayout.Handler() {

			@Override
			public void onTableSettingsClick() {
				new TableSettingsHandler().openSettingsPopup();
				baseTable.redraw();
			}

			@Override
			public void onViewAllTasks() {
				openTasksPopup(null);
			}
		});
	}

	/**
	 * Periodic refresh is stopped first, then the jobs management controller from the injector is
	 * activated and configured with the id, which is null when called from onViewAllTasks.
	 */
	public void openTasksPopup(Long agentTaskId) {
		stopPeriodicRefresh();
		JobsManagementController jobsManagementController = GinInjector.INSTANCE.getJobsManagementController();
		jobsManagementController.setActiveTab(true);
		jobsManagementController.configure(agentTaskId);
	}

	/**
	 * The page request uses the current page query; updateContent runs only on success, and
	 * failures go to DefaultAsyncCallback's handling.
	 */
	@Override
	protected void getPage() {
		service.getAgentTasksByQuery(getPageQuery(), new DefaultAsyncCallback<PageResult<CAgentTaskActivities>>() {
			@Override
			public void onSuccess(PageResult<CAgentTaskActivities> result) {
				updateContent(result);
			}
		});
	}

	@Override
	protected String getDefaultSortColumn() {
		// Matches the id of the start time column, so the table sorts by create date by default.
		return "createDate";
	}


	/**
	 * Text column that renders the row's server text followed by a count of other servers, once as
	 * a tooltip and once as visible content.
	 */
	private static class ServersColumn extends TextEllipsisColumn<CAgentTaskActivities>  {

		public ServersColumn(Function<CAgentTaskActivities, String> serversFunction) {
			super(serversFunction);
		}

		@Override
		public void render(Cell.Context context, CAgentTaskActivities currentAgentTask, SafeHtmlBuilder sb) {

			// Both strings come from getContent; the title version has no bold tags, the visible
			// version bolds the suffix.
			String titleContent = getContent(currentAgentTask, true);
			String columnContent = getContent(currentAgentTask, false);

			// The full text goes into the title attribute, so hovering shows it when the
			// cut_long_strings div shortens the visible text.
			sb.appendHtmlConstant("<div class=\"cut_long_strings\" title='" + titleContent + "'>" + columnContent);
			sb.appendHtmlConstant("</div>");
		}

		private String getContent(CAgentTaskActivities currentAgentTask, boolean isTitle){
			SafeHtmlBuilder sb = new SafeHtmlBuilder();

			// The row value is HTML-escaped before any suffix is appended.
			sb.appendEscaped(Strings.nullToEmpty(getValue(currentAgentTask)));

			// Example: 3 servers with all others deleted gives "; and 3 deleted  others" (two
			// spaces, from " deleted " plus " others"); 1 server not deleted gives "; and 1
			// other"; 0 servers adds no suffix.
			if (currentAgentTask.getNumberOfServers() > 0) {
				if (!isTitle){
					sb.appendHtmlConstant("<b>"); // make the 'others...' string bold
				}

				String OTHERS = currentAgentTask.getNumberOfServers() == 1 ? " other" : " others";
				String DELETED = currentAgentTask.isAllOthersWereDeleted() ? " deleted " : "";

				sb.appendHtmlConstant("; and " + currentAgentTask.getNumberOfServers() + DELETED + OTHERS);

				if (!isTitle){
					sb.appendHtmlConstant("</b>");
				}
			}


			// Returned as a plain string so render can splice it into its own constant HTML.
			return sb.toSafeHtml().asString();
		}
	}

	/**
	 * Column whose value is a 120 px stacked progress bar of task states, with a hover popup
	 * listing counts per state.
	 */
	private final static class ActivitiesStatusColumn extends Column<CAgentTaskActivities, SafeHtml> {

		/**
		 * One popup per column instance, reused by every row; it auto-hides and is not modal.
		 */
		private final PopupPanel detailsPopup = new PopupPanel(true, false);
		/**
		 * Total bar width in pixels, used for the container and as the scale in calculateWidth.
		 */
		private final double progressWidth = 120.0;


		public ActivitiesStatusColumn(Cell<SafeHtml> cell) {
			super(cell);
			// Binds the window-level hover functions to this instance; each new instance reassigns
			// them, so the last one constructed receives the calls.
			exportJsMethods(this);
		}

		@Override
		public SafeHtml getValue(CAgentTaskActivities activity) {

			CAgentTaskProgress cAgentTaskProgress = activity.getAgentTaskProgress();

			SafeHtmlBuilder sb = new SafeHtmlBuilder();
			// When this total is zero the bar is replaced by a bold "Pending" label.
			int totalTasksWithoutUnknown = cAgentTaskProgress.getTotalTasksWithoutUnknowns();

			if(totalTasksWithoutUnknown == 0){

				/*no real tasks were scheduled*/
				sb.appendHtmlConstant("<b>Pending</b>");

			}else{

				int totalTasks = cAgentTaskProgress.getTotalTasks();

				int completedTasks = cAgentTaskProgress.getCompletedTasks();
				int failedTasks = cAgentTaskProgress.getFailedTasks();
				int inProgressTasks = cAgentTaskProgress.getInProgressTasks();
				int canceledTasks = cAgentTaskProgress.getCanceledTasks();
				int unknownTasks = cAgentTaskProgress.getUnknownTasks();

				// Each width is the state's share of totalTasks times 120, truncated: for 10 tasks
				// with 6 completed, 2 failed and 2 in progress the segments are 72, 24 and 24 px;
				// for 7 tasks a single task gets 17 px.
				int completedWidth = calculateWidth(completedTasks, totalTasks);
				int failedWidth = calculateWidth(failedTasks, totalTasks);
				int canceledWidth = calculateWidth(canceledTasks, totalTasks);
				int inProgressWidth = calculateWidth(inProgressTasks, totalTasks);
				int unknownWidth = calculateWidth(unknownTasks, totalTasks);

				int progressContainerWidth = (int)progressWidth;

				// Label priority: any in-progress or unknown task gives "In-progress", otherwise
				// any failed task gives "Failed", otherwise "Completed".
				String completedOrFailed = failedTasks > 0 ? "Failed" : "Completed";
				String progressBarLabel = (inProgressTasks + unknownTasks) > 0 ? "In-progress" : completedOrFailed;

				// The inline handlers call the window functions set up by exportJsMethods, passing
				// the counts as quoted strings and the container div itself.
				sb.appendHtmlConstant("<div style=\"width:" + progressContainerWidth
						+ "px\" class=\"activitiesStatusContainer\" onmouseover=\"javascript:mouseoverStatus('" + completedTasks + "', '"+ failedTasks
						+ "', '" + inProgressTasks + "', '" + canceledTasks + "', '" + unknownTasks + "', this);\""
						+ " onmouseout=\"javascript:mouseoutStatus(this)\">");

				sb.appendHtmlConstant("<div class='progressBarLabel'>" + progressBarLabel + "</div>");

				// Segments are appended in a fixed order (completed, failed, canceled, in
				// progress, unknown), and states with a zero count add no segment.
				if (completedTasks > 0) {
					String completedClass = "allTasksCompletedBackground";
					setTaskOnProgressBar(sb, completedWidth, completedClass);
				}
				if (failedTasks > 0) {
					String failedClass = "failedTasksBackground";
					setTaskOnProgressBar(sb, failedWidth, failedClass);
				}
				if (canceledTasks > 0) {
					String canceledClass = "canceledTasksBackground";
					setTaskOnProgressBar(sb, canceledWidth, canceledClass);
				}
				if (inProgressTasks > 0) {
					String inProgressClass = "inProgressTasksBackground";
					setTaskOnProgressBar(sb, inProgressWidth, inProgressClass);
				}
				if (unknownTasks > 0) {
					String unknownClass = "unknownTasksBackground";
					setTaskOnProgressBar(sb, unknownWidth, unknownClass);
				}
			}

			return sb.toSafeHtml();
		}

		/**
		 * Appends one colored segment of the given pixel width with the shared tasksBackground
		 * class plus the state's class.
		 */
		private void setTaskOnProgressBar(SafeHtmlBuilder sb, int width,	String tasksBgClass) {
			sb.appendHtmlConstant("<div style=\"width:" + width + "px\" class=\"tasksBackground " + tasksBgClass + "\">&nbsp;</div>");
		}

		/**
		 * A zero or negative count returns 0 without dividing; otherwise the fraction of
		 * totalTasks is scaled by progressWidth and truncated toward zero.
		 */
		private int calculateWidth(double stateCounter, int totalTasks) {
			int width = 0;

			if (stateCounter > 0) {
				double precentage = stateCounter / (double) totalTasks;
				width =(int) (precentage * progressWidth);
			}

			return width;
		}

		/**
		 * The counts arrive as strings from the inline handler and are parsed back to ints; only
		 * positive states get a line, in the order in progress, completed, failed, canceled, then
		 * unknown labeled "Pending".
		 */
		private Widget getStatusProgressPopupContent(String completedTasks, String failedTasks, String inProgressTasks, String canceledTasks, String unknownTasks) {
			SafeHtmlBuilder sb = new SafeHtmlBuilder();
			sb.appendHtmlConstant("<div class='statusPopupContentContainer'>");
			if (Integer.parseInt(inProgressTasks) > 0) {
				setPopupContent(inProgressTasks, sb, "inProgressTasksCubePopup", "In Progress");
			}

			if (Integer.parseInt(completedTasks) > 0) {
				setPopupContent(completedTasks, sb, "completedTasksCubePopup", "Completed");
			}

			if (Integer.parseInt(failedTasks) > 0) {
				setPopupContent(failedTasks, sb, "failedTasksCubePopup", "Failed");
			}

			if (Integer.parseInt(canceledTasks) > 0) {
				setPopupContent(canceledTasks, sb, "canceledTasksCubePopup", "Canceled");
			}

			if (Integer.parseInt(unknownTasks) > 0) {
				setPopupContent(unknownTasks, sb, "unknownTasksCubePopup", "Pending");
			}

			// The tail div is appended after the state lines, inside the outer container.
			sb.appendHtmlConstant("<div class='activities_icon_drop_tail'>&nbsp;</div>");
			sb.appendHtmlConstant("</div>");

			return new HTML(sb.toSafeHtml());
		}

		/**
		 * One popup line: a colored cube div followed by the count and label, for example "4
		 * Failed".
		 */
		private void setPopupContent(String numberOfTasks, SafeHtmlBuilder sb, String htmlClass, String statusLabel) {
			sb.appendHtmlConstant("<div class='progressTasksPopupContainer'>");
			sb.appendHtmlConstant("<div class='progressPopupCube " + htmlClass + "'>&nbsp;</div>");
			sb.appendHtmlConstant("<div class='progressPopupContent'>" + numberOfTasks + " " + statusLabel + "</div>");
			sb.appendHtmlConstant("</div>");
		}

		/**
		 * Reached only from JavaScript through the exported window function, which is why it
		 * carries the unused warning suppression.
		 */
		@SuppressWarnings("unused")
		private void mouseoverStatus(String completedTasks,
				String failedTasks, String inProgressTasks, String canceledTasks, String unknownTasks, final Element element){

			// The popup content is rebuilt on every hover from the counts passed by the handler.
			detailsPopup.setWidget(getStatusProgressPopupContent(completedTasks, failedTasks, inProgressTasks, canceledTasks, unknownTasks));
			detailsPopup.addStyleName(CommonResources.INSTANCE.css().standardPopup());
			// The popup is placed 130 px right of the container's left edge and level with its
			// top, which puts it 10 px past the 120 px bar.
			detailsPopup.setPopupPositionAndShow((offsetWidth, offsetHeight) -> 
					detailsPopup.setPopupPosition(element.getAbsoluteLeft() + 130, element.getAbsoluteTop())
					);
		}

		/**
		 * Hides the shared popup when the pointer leaves a status container.
		 */
		@SuppressWarnings("unused")
		private void mouseoutStatus(){
			detailsPopup.hide();
		}

		/**
		 * JSNI block that assigns window.mouseoverStatus and window.mouseoutStatus as closures
		 * forwarding their arguments to the given instance's private methods.
		 */
		public native void exportJsMethods(ActivitiesStatusColumn pane)/*-{

			pane.@com.branovia.vmanage.server.client.modules.activities.ActivitiesController.ActivitiesStatusColumn::mouseoverStatus(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lcom/google/gwt/dom/client/Element;);
			$wnd.mouseoverStatus = function(completedTasks, failedTasks, inProgressTasks, canceledTasks, unknownTasks, div)  {

				pane.@com.branovia.vmanage.server.client.modules.activities.ActivitiesController.ActivitiesStatusColumn::mouseoverStatus(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lcom/google/gwt/dom/client/Element;)(completedTasks, failedTasks, inProgressTasks, canceledTasks, unknownTasks, div);
			}

			pane.@com.branovia.vmanage.server.client.modules.activities.ActivitiesController.ActivitiesStatusColumn::mouseoutStatus();
			$wnd.mouseoutStatus = function()  {

				pane.@com.branovia.vmanage.server.client.modules.activities.ActivitiesController.ActivitiesStatusColumn::mouseoutStatus()();
			}

		}-*/;

	}

}

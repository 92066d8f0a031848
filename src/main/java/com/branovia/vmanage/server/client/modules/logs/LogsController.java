/*
 * Builds and drives the paged log table of the client UI. The constructor hands the injected
 * LogsTable and the base class pager to LogsLayout before calling its init. It then wires the
 * table settings button, the actions popup and the alerts form button. createColumns pairs each
 * rendering Column with a CColumnConfigurationImpl whose string value provider is registered
 * through doAddColumn. getPage and the CSV export command both call service.getLogEntriesPage, one
 * to refresh the table and one to build a report. The static nested cells and columns render level
 * icons, agent icons, VM links and a details button that opens a popup.
 */
package com.branovia.vmanage.server.client.modules.logs;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.gwt.cell.client.AbstractSafeHtmlCell;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.ImageCell;
import com.google.gwt.cell.client.SafeHtmlCell;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.dom.client.BrowserEvents;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.Style;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.text.shared.SafeHtmlRenderer;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.IdentityColumn;
import com.google.gwt.user.cellview.client.TextColumn;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.UIObject;
import com.google.gwt.view.client.SingleSelectionModel;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.model.shared.ClientTable;
import com.branovia.model.shared.MachineId;
import com.branovia.vmanage.server.client.commons.CommonResources;
import com.branovia.vmanage.server.client.commons.DateTimeUtils;
import com.branovia.vmanage.server.client.commons.ExportReportType;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.controllers.AbstractCommand;
import com.branovia.vmanage.server.client.controllers.AgentImageColumn;
import com.branovia.vmanage.server.client.controllers.DefaultAsyncCallback;
import com.branovia.vmanage.server.client.controllers.GetLogPackageCommand;
import com.branovia.vmanage.server.client.controllers.HasTooltipImageColumn;
import com.branovia.vmanage.server.client.controllers.HasVmLinksColumn;
import com.branovia.vmanage.server.client.controllers.PageConfigurableTableController;
import com.branovia.vmanage.server.client.controllers.ViewLogCommand;
import com.branovia.vmanage.server.client.model.CAgentTaskLogEntry;
import com.branovia.vmanage.server.client.model.CColumnConfiguration;
import com.branovia.vmanage.server.client.model.CColumnConfigurationImpl;
import com.branovia.vmanage.server.client.model.CLogEntry;
import com.branovia.vmanage.server.client.model.PageResult;
import com.branovia.vmanage.server.client.model.TextEllipsisColumn;
import com.branovia.vmanage.server.client.widgets.TitledPopupPanel;
import com.branovia.vmanage.server.client.widgets.popup.GridCommandSelector;
import com.branovia.vmanage.server.shared.Tool;

import java.util.List;

/**
 * One instance per injector; the layout it wraps is also a singleton, so both hold the same table
 * across uses of the logs tab.
 */
@Singleton
public class LogsController extends PageConfigurableTableController<CLogEntry> {

    /**
     * Static so the static nested cells and renderers below can use the same localized messages as
     * the controller.
     */
    private static final ManagerMessages messages = GinInjector.INSTANCE.getMessages();
    /**
     * Default column widths passed to each CColumnConfigurationImpl; AGENT_COLUMN_MIN_SIZE is
     * applied separately through setMinWidth.
     */
    private static final int TYPE_COLUMN_SIZE = 50;
    private static final int TIME_COLUMN_SIZE = 200;
    private static final int TASK_COLUMN_SIZE = 200;
    private static final int TICKET_ID_COLUMN_SIZE = 100;
    private static final int AGENT_COLUMN_SIZE = 100;
    private static final int AGENT_COLUMN_MIN_SIZE = 65;
    private static final int VM_COLUMN_SIZE = 250;
    private static final int DESCRIPTION_COLUMN_SIZE = 400;
    private static final int USER_COLUMN_SIZE = 100;
    private static final int DETAILS_COLUMN_SIZE = 100;
    private final LogsLayout logsLayout;
    /**
     * Only the column sort handler touches this model, and it clears its selection.
     */
    private final SingleSelectionModel<CLogEntry> expandedRows = new SingleSelectionModel<CLogEntry>();
    /**
     * Prefix of each details anchor id; the entry id is appended, so entry 7 gets
     * "expand_details7".
     */
    private final static String DETAILS_BUTTON_ID = "expand_details";

    @Inject
    public LogsController(final LogsLayout uLayout, final LogsTable table) {
        super(table, ClientTable.LOGS_TABLE, CLogEntry.class);
        this.logsLayout = uLayout;
        // Each page request covers 19 rows.
        table.setPageSize(19);
        // Must run before init, because the layout's table and pager fields are marked provided
        // and are read when init binds the template.
        logsLayout.setElements(table, getPager());
        logsLayout.init();
        logsLayout.addTableSettingsButtonHandler(new TableSettingsHandler());
        // Any column sort clears the single selected row in expandedRows.
        table.addColumnSortHandler(event -> {
            expandedRows.setSelected(null, true);
        });

        // The command popup is placed just below the actions anchor.
        logsLayout.setActionsButtonHandler(event -> showCommandList(logsLayout.getActionsButton()));
        // The layout shows this button only when Permissions.canManageSettings() returned true at
        // init.
        logsLayout.setConfigureAlertsButtonHandler(event -> GinInjector.INSTANCE.getLogAlertsController().showAlertForm());
    }

    /**
     * Each block passes a key, a localized header, a flag, a position and a width. The position is
     * columnsConfiguration.size() at that moment, so positions follow the order of the blocks. The
     * flag is false only for the ticket ID and agent columns.
     */
    @Override
    protected void createColumns() {
        // Type
        CColumnConfigurationImpl<CLogEntry> typeColumnConfig = new CColumnConfigurationImpl<CLogEntry>("level",
                messages.controllersLogsTableType(), true, columnsConfiguration.size(), TYPE_COLUMN_SIZE);
        typeColumnConfig.setAutoExpandable(false);
        typeColumnConfig.setHeaderPosition(CColumnConfiguration.HeaderPosition.CENTER);
        // The type column draws an icon, but its value provider yields the localized level name,
        // so the name is what doAddColumn receives for that column.
        Function<CLogEntry, String> typeFunction = LogsController::getLogEntryDescription;
        Column<CLogEntry, String> typeColumn = new TypeImageColumn();
        typeColumnConfig.setValueProvider(typeFunction);
        doAddColumn(typeColumnConfig, typeColumn, new FilterValuesMenuHandler());

        // Date/Time
        CColumnConfigurationImpl<CLogEntry> dateColumnConfig = new CColumnConfigurationImpl<CLogEntry>(
                "timestamp", messages.controllersLogsTableDateTime(), true, columnsConfiguration.size(),
                TIME_COLUMN_SIZE);
        // nullToEmpty turns a null from dateToString into an empty cell instead of a null value.
        Function<CLogEntry, String> dateFunction = entry -> Strings.nullToEmpty(DateTimeUtils.dateToString(entry.getDate()));
        TextColumn<CLogEntry> dateColumn = new TextEllipsisColumn(dateFunction);
        dateColumnConfig.setValueProvider(dateFunction);
        doAddColumn(dateColumnConfig, dateColumn, new DateFilterValuesMenuHandler());

        // Task
        CColumnConfigurationImpl<CLogEntry> taskColumnConfig = new CColumnConfigurationImpl<CLogEntry>(
                "action", messages.controllersLogsTableTask(), true, columnsConfiguration.size(),
                TASK_COLUMN_SIZE);
        // getTaskDescription gives null for non-agent entries and "" for unlisted actions; both
        // show as an empty cell.
        Function<CLogEntry, String> taskFunction = entry -> Strings.nullToEmpty(getTaskDescription(entry));
        TextColumn<CLogEntry> taskColumn = new TextEllipsisColumn(taskFunction);
        taskColumnConfig.setValueProvider(taskFunction);
        doAddColumn(taskColumnConfig, taskColumn, new FilterValuesMenuHandler());

        // Ticket ID
        CColumnConfigurationImpl<CLogEntry> ticketIdColumnConfig = new CColumnConfigurationImpl<CLogEntry>(
                "ticketId", messages.controllersLogsTableTicketId(), false, columnsConfiguration.size(),
                TICKET_ID_COLUMN_SIZE);
        // Only agent task entries show a ticket ID; any other entry type gets "" whatever
        // getTicketId returns.
        Function<CLogEntry, String> ticketIdFunction = entry -> {
            String result = null;
            if (entry instanceof CAgentTaskLogEntry) {
                result = entry.getTicketId();
            }
            return Strings.nullToEmpty(result);
        };
        TextColumn<CLogEntry> ticketIdColumn = new TextEllipsisColumn(ticketIdFunction);
        ticketIdColumnConfig.setValueProvider(ticketIdFunction);
        doAddColumn(ticketIdColumnConfig, ticketIdColumn, getDefaultFilterMenuHandler());

        // Agent
        CColumnConfigurationImpl<CLogEntry> agentColumnConfig = new CColumnConfigurationImpl<CLogEntry>(
                "agent", messages.controllersLogsTableAgent(), false, columnsConfiguration.size(),
                AGENT_COLUMN_SIZE);
        agentColumnConfig.setMinWidth(AGENT_COLUMN_MIN_SIZE);
        // The agent value is the tool's display name, or "" when the entry is not an agent task or
        // has no tool; ImageColumn renders the icon itself.
        Function<CLogEntry, String> agentFunction = entry -> {
            if (entry instanceof CAgentTaskLogEntry) {
                Tool tool = ((CAgentTaskLogEntry) entry).getTool();
                if (tool != null) {
                    return tool.getDisplayName();
                }
            }
            return "";
        };
        ImageColumn agentColumn = new ImageColumn();
        agentColumnConfig.setValueProvider(agentFunction);
        doAddColumn(agentColumnConfig, agentColumn, new FilterValuesMenuHandler());

        // VM
        CColumnConfigurationImpl<CLogEntry> vmColumnConfig = new CColumnConfigurationImpl<CLogEntry>("vmName",
                messages.controllersLogsTableVM(), true, columnsConfiguration.size(), VM_COLUMN_SIZE);
        // A null VM name falls back to the machine id's toString, and "" when both are null. An
        // empty, non-null name is kept as it is.
        Function<CLogEntry, String> vmFunction = entry -> {
            String result = entry.getVmName();
            if (result == null) {
                if (entry.getMachineId() != null) {
                    result = entry.getMachineId().toString();
                }
            }
            return Strings.nullToEmpty(result);
        };
        TextEllipsisColumn<CLogEntry> vmColumn = new TextEllipsisColumn(vmFunction);
        vmColumnConfig.setValueProvider(vmFunction);
        doAddColumn(vmColumnConfig, vmColumn, getDefaultFilterMenuHandler());

        // Message
        CColumnConfigurationImpl<CLogEntry> descriptionColumnConfig = new CColumnConfigurationImpl<CLogEntry>(
                "message", messages.controllersLogsTableDescription(), true, columnsConfiguration.size(),
                DESCRIPTION_COLUMN_SIZE);
        Function<CLogEntry, String> descriptionFunction = entry -> Strings.nullToEmpty(entry.getMessage());
        // VmLinksColumn uses the entry's machine id as the link target for this message text.
        VmLinksColumn descriptionColumn = new VmLinksColumn(descriptionFunction);
        descriptionColumnConfig.setValueProvider(descriptionFunction);
        doAddColumn(descriptionColumnConfig, descriptionColumn, getDefaultFilterMenuHandler());

        // User
        CColumnConfigurationImpl<CLogEntry> userColumnConfig = new CColumnConfigurationImpl<CLogEntry>("user",
                messages.controllersLogsTableUser(), true, columnsConfiguration.size(), USER_COLUMN_SIZE);
        Function<CLogEntry, String> userFunction = entry -> Strings.nullToEmpty(entry.getUser());
        TextColumn<CLogEntry> userColumn = new TextEllipsisColumn(userFunction);
        userColumnConfig.setValueProvider(userFunction);
        doAddColumn(userColumnConfig, userColumn, new FilterValuesMenuHandler());

        // details
        CColumnConfigurationImpl<CLogEntry> detailsColumnConfig = new CColumnConfigurationImpl<CLogEntry>(
                "details", messages.controllersLogsTableDetails(), true, columnsConfiguration.size(),
                DETAILS_COLUMN_SIZE, DETAILS_COLUMN_SIZE);
        detailsColumnConfig.setAutoExpandable(false);
        // IdentityColumn hands the whole entry to the cell, so the renderer can read both its id
        // and its details.
        IdentityColumn<CLogEntry> detailsColumn = new IdentityColumn<CLogEntry>(
                new DetailsSettingsCell(new DetailsColumnRenderer()));
        detailsColumn.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
        // The raw details text may be null; it is not passed through nullToEmpty like the other
        // providers.
        detailsColumnConfig.setValueProvider(entry -> entry.getDetails());
        // The base table width is set directly to 30 px, separately from the two
        // DETAILS_COLUMN_SIZE values given to the configuration.
        baseTable.setColumnWidth(detailsColumn, 30.0, Style.Unit.PX);
        doAddColumn(detailsColumnConfig, detailsColumn);
    }

    /**
     * Decides both how the details button is styled and whether a click on it opens the dialog.
     */
    private static boolean hasObjectDetails(CLogEntry object) {
        return !Strings.isNullOrEmpty(object.getDetails());
    }

    /**
     * Maps an agent task action to its localized label. It returns null for non-agent entries or a
     * null action, and "" for any action not listed.
     */
    private String getTaskDescription(CLogEntry entry) {
        if (entry instanceof CAgentTaskLogEntry) {
            CAgentTaskLogEntry atEntry = (CAgentTaskLogEntry) entry;
            if (atEntry.getAction() != null) {
                switch (atEntry.getAction()) {
                    case START:
                        return messages.controllersStartAgent();
                    case RESTART:
                        return messages.controllersRestartAgent();
                    case STOP:
                        return messages.controllersStopAgent();
                    case REMOVE:
                        return messages.controllersRemoveAgent();
                    case REMOVE_VLINK:
                        return messages.controllersRemoveVLink();
                    case INSTALL_VLINK:
                        return messages.controllersInstallVLink();
                    case UPGRADE_VLINK:
                        return messages.controllersUpgradeVLink();
                    case UPGRADE_LOADER:
                        return messages.controllersUpgradeVLinkLoader();
                    case UPDATE_STATE:
                        return messages.controllersUpdateState();
                    case REMOVE_SERVER:
                        return messages.controllersRemoveServer();
                    case REGISTER:
                        return messages.controllersRegisterAgent();
                    case DEREGISTER:
                        return messages.controllersDeRegisterAgent();
                    case SET_GROUPS:
                        return messages.controllersModifyBackendAssignmetAgent();
                    case INVOKE_RUNNABLE:
                        return messages.controllersRunDiscovery();
                    case RECONFIGURE_VLINK:
                        return messages.controllersReconfigureVLink();
                    case TAKEOVER:
                        return messages.controllersTakeoverVagent();
                    case UPDATE_VAGENT_CONFIG_ID:
                        return messages.updateServiceName();
                    default:
                        return "";
                }
            }
        }
        return null;
    }

    @Override
    public IsWidget getWidget() {
        return logsLayout;
    }

    /**
     * Localized level name, used for the type filter value and the icon tooltip; any level not
     * listed yields null.
     */
    private static String getLogEntryDescription(CLogEntry entry) {
        switch (entry.getLevel()) {
            case INFO:
                return messages.baseInformation();
            case WARN:
                return messages.baseWarning();
            case ERROR:
                return messages.baseError();
            case AUDIT:
                return messages.controllersAudit();
        }
        return null;
    }

    /**
     * The popup lists the commands in this order: view log, log package, CSV export.
     */
    protected List<AbstractCommand> getGridCommands() {
        return Lists.newArrayList(new ViewLogCommand(service), new GetLogPackageCommand(service),
                createCsvReportCommand());
    }

    private AbstractCommand createCsvReportCommand() {
        return new AbstractCommand() {

            @Override
            public String getName() {
                return messages.controllersSaveAsCSV();
            }

            @Override
            public void execute() {
                // Uses getAllEntriesPageQuery rather than the getPageQuery used by getPage, then
                // passes the returned entries to setReportResponse as a CSV report titled with the
                // logs tab name.
                service.getLogEntriesPage(getAllEntriesPageQuery(), new DefaultAsyncCallback<PageResult<CLogEntry>>() {

                    @Override
                    public void onSuccess(PageResult<CLogEntry> result) {
                        setReportResponse(result.getEntries(), messages.widgetsLogsAndAlertsTab(), ExportReportType.CSV);
                    }
                });

            }
        };
    }

    private void showCommandList(UIObject relativeToObject) {
        // autoHide and modal are both true, so a click outside closes the popup.
        PopupPanel popup = new PopupPanel(true, true);
        popup.addStyleName(CommonResources.INSTANCE.css().standardPopup());
        GridCommandSelector commandSelector = new GridCommandSelector();
        commandSelector.fillData(getGridCommands());
        // The popup is hidden first, then the chosen command runs.
        commandSelector.setElementSelectionHandler(gridCommand -> {
            popup.hide();
            gridCommand.execute();
        });

        popup.add(commandSelector);

        // shift the popup left so it stays inside the browser window
        int left = relativeToObject.getElement().getAbsoluteLeft();
        // This keeps the left edge at most 173 px short of the window's right edge; for a width of
        // 1000 and left 900, delta is -73, so left becomes 827.
        int delta = Window.getClientWidth() - left - 173;
        if (delta < 0) {
            left += delta;
        }
        popup.setPopupPosition(left, relativeToObject.getElement().getAbsoluteBottom());
        popup.show();
    }

    @Override
    protected void getPage() {
        // Loads the page for the current query and hands the result to updateContent.
        service.getLogEntriesPage(getPageQuery(), new DefaultAsyncCallback<PageResult<CLogEntry>>() {

            @Override
            public void onSuccess(PageResult<CLogEntry> result) {
                updateContent(result);
            }

        });
    }

    @Override
    protected String getDefaultSortColumn() {
        // Matches the key of the date/time column configuration.
        return "timestamp";
    }

    /**
     * Cell for the details column; it sinks click and keydown events, but only a click does
     * anything.
     */
    public static class DetailsSettingsCell extends AbstractSafeHtmlCell<CLogEntry> {

        @Override
        public void onBrowserEvent(Context context, Element parent, CLogEntry object, NativeEvent event,
                ValueUpdater<CLogEntry> valueUpdater) {
            super.onBrowserEvent(context, parent, object, event, valueUpdater);

            // The event type is trimmed and lower-cased before it is compared with
            // BrowserEvents.CLICK.
            String type = event.getType().trim().toLowerCase();
            if (type.equals(BrowserEvents.CLICK)) {
                // Entries with null or empty details ignore clicks; the renderer shows their
                // button dimmed.
                if (!hasObjectDetails(object)) {
                    return;
                }

                // A new dialog is built on each click; its cancel handler hides it, and center
                // displays it in the middle of the window.
                TitledPopupPanel detailsDialog = new TitledPopupPanel(messages.baseDetails());
                LogEntryDetails details = new LogEntryDetails();
                details.init(object);
                details.setCancelHandler(() -> detailsDialog.hide());
                detailsDialog.setWidget(details);
                detailsDialog.center();
            }
        }

        public DetailsSettingsCell(SafeHtmlRenderer<CLogEntry> renderer) {
            super(renderer, new String[] { BrowserEvents.CLICK, BrowserEvents.KEYDOWN });
        }

        @Override
        protected void render(Context context, SafeHtml data, SafeHtmlBuilder sb) {
            // Null rendered data appends nothing to the row.
            if (data != null) {
                sb.append(data);
            }
        }

    }

    /**
     * Renders the details anchor with a wrench icon. It uses class cursor_pointer with a view
     * tooltip when details exist, and opacity_content with a no-details tooltip when they do not.
     */
    public static class DetailsColumnRenderer implements SafeHtmlRenderer<CLogEntry> {

        @Override
        public SafeHtml render(CLogEntry object) {
            SafeHtmlBuilder sb = new SafeHtmlBuilder();
            String style = "cursor_pointer";
            String tooltipText = messages.baseViewDetails();
            if (!hasObjectDetails(object)) {
                style = "opacity_content";
                tooltipText = messages.baseNoDetails();
            }
            // The anchor id joins DETAILS_BUTTON_ID and the entry id, so getId() must not be null
            // here.
            sb.appendHtmlConstant("<a class=\"" + style + "\" " + "title=\"" + tooltipText + "\" " + "id=\""
                    + DETAILS_BUTTON_ID + object.getId().longValue()
                    + "\" ><img src=\"style/icons30/details.png\" alt=\"wrench\" height=\"20\" width=\"20\"/></a>");

            return sb.toSafeHtml();
        }

        @Override
        public void render(CLogEntry object, SafeHtmlBuilder builder) {
            // Appends the same markup as render(CLogEntry) into the caller's builder.
            builder.append(render(object));
        }

    }

    /**
     * The cell value is the level's icon path, and the hover title is the localized level name.
     */
    public static class TypeImageColumn extends HasTooltipImageColumn<CLogEntry> {

        private final Function<CLogEntry, String> typeImageFunction = new TypeImageFunction();

        public TypeImageColumn() {
            super(new ImageCell() {

                @Override
                public void render(Context context, String value, SafeHtmlBuilder sb) {
                    // A level with no icon (null path) renders an empty cell.
                    if (value != null) {
                        sb.appendHtmlConstant("<div class=\"image_column\">");
                        sb.appendHtmlConstant("<img src=" + value + " height=\"20\" width=\"20\">");
                        sb.appendHtmlConstant("</div>");
                    }
                }

            });
        }

        @Override
        public String getValue(CLogEntry object) {
            return typeImageFunction.apply(object);
        }

        @Override
        public String getTitle(CLogEntry entry) {
            return getLogEntryDescription(entry);
        }

    }

    /**
     * Maps each of the four levels to its icon path; any other level yields null.
     */
    private static class TypeImageFunction implements Function<CLogEntry, String> {

        @Override
        public String apply(CLogEntry entry) {
            switch (entry.getLevel()) {
                case INFO:
                    return "style/icons30/info.png";
                case WARN:
                    return "style/icons30/warning.png";
                case ERROR:
                    return "style/icons30/error.png";
                case AUDIT:
                    return "style/icons30/audit.png";
            }
            return null;
        }

    }

    /**
     * Supplies the entry's machine id as the link target for HasVmLinksColumn.
     */
    private static class VmLinksColumn extends HasVmLinksColumn<CLogEntry> {

        public VmLinksColumn(Function<CLogEntry, String> function) {
            super(function);
        }

        @Override
        protected MachineId getTargetMachineId(CLogEntry logEntry) {
            return logEntry.getMachineId();
        }

    }

    /**
     * The SafeHtmlCell is cast to a raw Cell to fit the AgentImageColumn constructor. The title
     * and tool are null for entries that are not agent tasks.
     */
    private static class ImageColumn extends AgentImageColumn<CLogEntry> {

        public ImageColumn() {
            super((Cell) new SafeHtmlCell());
        }

        @Override
        protected String getTitle(CLogEntry object) {
            Tool tool = getTool(object);
            if (tool != null) {
                return tool.getDisplayName();
            }
            return null;
        }

        @Override
        protected Tool getTool(CLogEntry object) {
            if (object instanceof CAgentTaskLogEntry) {
                return ((CAgentTaskLogEntry) object).getTool();
            }
            return null;
        }

    }

}

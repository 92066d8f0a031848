/*
 * Drives the recent-activity table of agent tasks. The constructor wires the injected layout and
 * table, defines sortable columns over a list owned by a ListDataProvider, and restores the
 * panel's shown or hidden state from a cookie. Server results arrive through loadListFromServer
 * and pass into updateList, which replaces or merges rows, reapplies the current sort and keeps
 * the scroll position. The open/close toggle writes the cookie, and the terminate anchor opens a
 * scope choice or calls the service directly. A details cell opens a popup for rows carrying error
 * data, and the list field is the single row store that sorting, merging and getProcessingMachines
 * read.
 */
package com.branovia.vmanage.server.client.modules.servers.recentactivity;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.gwt.cell.client.AbstractSafeHtmlCell;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.SafeHtmlCell;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.text.shared.SafeHtmlRenderer;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.ColumnSortEvent;
import com.google.gwt.user.cellview.client.IdentityColumn;
import com.google.gwt.user.cellview.client.TextColumn;
import com.google.gwt.user.client.Cookies;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.view.client.DefaultSelectionEventManager;
import com.google.gwt.view.client.ListDataProvider;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.model.shared.MachineId;
import com.branovia.vmanage.server.client.commons.DateTimeUtils;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.controllers.AgentImageColumn;
import com.branovia.vmanage.server.client.controllers.AgentTaskStatusColumn;
import com.branovia.vmanage.server.client.controllers.BaseTableController;
import com.branovia.vmanage.server.client.controllers.DefaultAsyncCallback;
import com.branovia.vmanage.server.client.controllers.Permissions;
import com.branovia.vmanage.server.client.model.CAgentTaskElement;
import com.branovia.vmanage.server.client.model.TextEllipsisColumn;
import com.branovia.vmanage.server.client.service.GwtServiceAsync;
import com.branovia.vmanage.server.client.widgets.AgentTaskElementDetails;
import com.branovia.vmanage.server.client.widgets.TitledPopupPanel;
import com.branovia.vmanage.server.shared.Tool;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Singleton
public class AgentTaskTableController extends BaseTableController<CAgentTaskElement> {

    private static ManagerMessages messages = GinInjector.INSTANCE.getMessages();
    /**
     * Cookie name holding true or false for whether the panel was last left open.
     */
    private static final String RECENT_ACTIVITY_VISIBILITY_KEY = "recent_activity_panel";

    private AgentTaskLayout layout;
    private final AgentTaskTable table;
    private final GwtServiceAsync service;
    /**
     * Backing list of the data provider; edits to it reach the table once the provider's display
     * is attached at the end of the constructor.
     */
    private final List<CAgentTaskElement> list;

    @Inject
    public AgentTaskTableController(final AgentTaskLayout layout, final AgentTaskTable table,
            final GwtServiceAsync service) {
        super(table);

        this.layout = layout;
        this.table = table;
        this.service = service;

        // Lets up to 1000 rows show on one page; merge mode in updateList caps the list at 101
        // entries.
        table.setPageSize(1000);
        // Must come before init, since init sizes, styles and wraps this table in the scroll
        // panel.
        layout.setComponents(table);
        layout.init();
        
        String visibleByDefault = Cookies.getCookie(RECENT_ACTIVITY_VISIBILITY_KEY);
        // An absent cookie means visible; otherwise only a value Boolean.parseBoolean reads as
        // true, such as "true" or "TRUE", keeps it open, and anything else, like "yes", hides it.
        boolean visibility = visibleByDefault == null || Boolean.parseBoolean(visibleByDefault);
        setAgentTasksPanelVisibility(layout, visibility);

        layout.addCloseButtonHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent clickEvent) {
                // This handler serves both the open and close anchors, so it flips the current
                // visibility and stores the new value in the cookie before applying it.
                boolean visible = layout.getPanel().isVisible();
                Cookies.setCookie(RECENT_ACTIVITY_VISIBILITY_KEY, String.valueOf(!visible));
                setAgentTasksPanelVisibility(layout, !visible);
            }
        });

        layout.addTerminateButtonHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent clickEvent) {
                handleTerminateTasksClick();
            }
        });

        ListDataProvider<CAgentTaskElement> dataProvider = new ListDataProvider<CAgentTaskElement>();
        // The provider's own list is kept so that later edits are pushed to the table.
        list = dataProvider.getList();

        createSortableColumn(table, messages.controllersAgentTaskTableName(), list,
                new Function<CAgentTaskElement, String>() {
                    @Override
                    public String apply(CAgentTaskElement element) {
                        return element.getName();
                    }
                });

        Column<CAgentTaskElement, SafeHtml> agentColumn = new AgentColumn(new SafeHtmlCell());
        table.addColumn(agentColumn, messages.controllersLogsTableAgent());
        agentColumn.setSortable(true);
        // The sort key is the tool's display name, or an empty string when the row has no tool.
        table.addColumnSortHandler(createColumnSortHandler(list, agentColumn, new Function<CAgentTaskElement, String>() {
            @Override
            public String apply(CAgentTaskElement activity) {
                String value = "";
                if (activity.getTool() != null) {
                    value = activity.getTool().getDisplayName();
                }
                return value;
            }
        }));

        // The ellipsis column uses this for display and its sort handler uses it as the key, so
        // both see the same text; a null target becomes an empty string.
        Function<CAgentTaskElement, String> targetFunction = new Function<CAgentTaskElement, String>() {
            @Override
            public String apply(CAgentTaskElement element) {
                return Strings.nullToEmpty(element.getTarget());
            }
        };
        TextColumn<CAgentTaskElement> targetColumn = new TextEllipsisColumn(targetFunction);
        table.addColumn(targetColumn, messages.controllersServersTableDnsName());
        targetColumn.setSortable(true);
        table.addColumnSortHandler(createColumnSortHandler(list, targetColumn, targetFunction));

        createSortableColumn(table, messages.controllersAgentTaskTableIp(), list,
                new Function<CAgentTaskElement, String>() {
                    @Override
                    public String apply(CAgentTaskElement element) {
                        return Strings.nullToEmpty(element.getIp());
                    }
                });

        Column<CAgentTaskElement, SafeHtml> taskStatusColumn = new AgentTaskStatusColumn(new SafeHtmlCell());
        table.addColumn(taskStatusColumn, messages.controllersAgentTaskTableStatus());
        taskStatusColumn.setSortable(true);
        table.addColumnSortHandler(createColumnSortHandler(list, taskStatusColumn, new Function<CAgentTaskElement, String>() {
            @Override
            public String apply(CAgentTaskElement activity) {
                // Sorts by the status's string form rather than by its rendered HTML.
                return activity.getStatus().toString();
            }
        }));

        createSortableColumn(table, messages.controllersAgentTaskTableTicketId(), list,
                new Function<CAgentTaskElement, String>() {
                    @Override
                    public String apply(CAgentTaskElement element) {
                        return Strings.nullToEmpty(element.getTicketId());
                    }
                });

        TextColumn<CAgentTaskElement> initiatedByColumn = createSortableColumn(table, messages.controllersAgentTaskTableInitiatedBy(), list,
                new Function<CAgentTaskElement, String>() {
                    @Override
                    public String apply(CAgentTaskElement element) {
                        return Strings.nullToEmpty(element.getInitiatedBy());
                    }
                });
        initiatedByColumn.setCellStyleNames("n_users_table_list_item");

        createSortableColumn(table, messages.controllersAgentTaskTableStart(), list,
                new Function<CAgentTaskElement, String>() {
                    @Override
                    public String apply(CAgentTaskElement task) {
                        return Strings.nullToEmpty(DateTimeUtils.dateToString(task.getStartDate()));
                    }
                }, new StartDateFunction());

        createSortableColumn(table, messages.controllersAgentTaskTableFinish(), list,
                new Function<CAgentTaskElement, String>() {
                    @Override
                    public String apply(CAgentTaskElement task) {
                        return Strings.nullToEmpty(DateTimeUtils.dateToString(task.getEndDate()));
                    }
                }, new EndDateFunction());

        // Every row gets the details icon; the renderer dims it for rows without error data, and
        // the click handler ignores those rows.
        IdentityColumn<CAgentTaskElement> detailsColumn = new IdentityColumn<CAgentTaskElement>(new DetailsSettingsCell(new DetailsColumnRenderer()));
        table.addColumn(detailsColumn, messages.controllersAgentTaskTableDetails());

        // No selection model is set; only a checkbox event manager is passed.
        table.setSelectionModel(null, DefaultSelectionEventManager.<CAgentTaskElement>createCheckboxManager());

        // Attached last, after every column exists; from here the table shows the list's rows.
        dataProvider.addDataDisplay(table);
    }

    /**
     * Collects the target machine of each task whose status is not finished; the set drops
     * duplicate machines, and an empty list gives an empty set.
     */
    public Set<MachineId> getProcessingMachines() {
        Set<MachineId> result = new HashSet<MachineId>();
        for (CAgentTaskElement element : list) {
            if (!element.getStatus().isFinished()) {
                result.add(element.getTargetMachineId());
            }
        } 
        return result;
    }

	private void handleTerminateTasksClick() {
        // Users who may manage all agents choose the scope in a popup; everyone else goes straight
        // to terminating their own running activities, with no confirmation here.
        if (Permissions.canManageAllAgents()) {
			final TitledPopupPanel popup = new TitledPopupPanel(messages.agentsTasksTermination());
			TerminateTasksPanel tasksPanel = new TerminateTasksPanel();
			tasksPanel.setHandler(new TerminateTasksPanel.Handler() {
				@Override
				public void terminateRunningByCurrentUser() {
					// Each choice closes the popup first, so it is gone before the asynchronous
					// call is sent.
					popup.hide();
                    service.terminateRunningByUserActivities(new DefaultAsyncCallback<Void>());
				}
				
				@Override
				public void terminateAll() {
					popup.hide();
                    service.terminateAllActivities(new DefaultAsyncCallback<Void>());
				}
				
				@Override
				public void cancel() {
					popup.hide();
				}
			});
			popup.setWidget(tasksPanel);
			popup.center();
		} else {
            service.terminateRunningByUserActivities(new DefaultAsyncCallback<Void>());
		}
	}

	/**
	 * Shows either the panel with the close and terminate anchors or only the open anchor, then
	 * switches the layout's first DOM child between inline and block display; the layout must have
	 * been through init, since this reads its bound anchors and panel.
	 */
	private void setAgentTasksPanelVisibility(AgentTaskLayout layout, boolean visible) {
		layout.getPanel().setVisible(visible);
        layout.getOpenButton().setVisible(!visible);
        layout.getCloseButton().setVisible(visible);
        layout.getTerminateRunningButton().setVisible(visible);
		
		if (!visible) {
            // Collapsed: the recent_activity style name is removed and the first child flows
            // inline.
            layout.removeStyleName("recent_activity");
            Element.as(layout.getElement().getFirstChild()).getStyle().setDisplay(Style.Display.INLINE);
        } else {
            // Expanded: menu is added only when the current style names do not contain
            // recent_activity.
            if (!layout.getStyleName().contains("recent_activity")) {
                layout.addStyleName("menu");
            }
            Element.as(layout.getElement().getFirstChild()).getStyle().setDisplay(Style.Display.BLOCK);
        }
    }

    /**
     * Fetches all agent tasks and replaces the list with them; when needPanelExpandOnChanges is
     * set and the ordered id sequence differs from before, a hidden panel is opened.
     */
    public void loadListFromServer(final GwtServiceAsync service, final List<CAgentTaskElement> list,
            final AgentTaskTable table, final boolean needPanelExpandOnChanges) {
        service.getAgentTaskItems(new DefaultAsyncCallback<List<CAgentTaskElement>>() {
            @Override
            public void onSuccess(List<CAgentTaskElement> result) {
                int oldState = getListState(list);
                // Clear mode: every row is swapped for the server result.
                updateList(list, table, result, true);
                int newState = getListState(list);
                if (needPanelExpandOnChanges && newState != oldState) {
                    if (!layout.getPanel().isVisible()) {
                        setAgentTasksPanelVisibility(layout, true);
                    }
                }
            }

            // Fingerprints the list as the hash of its ids joined with colons, so ids 5 and 7 give
            // the hash of "5:7:"; a change in the ids or their order usually changes the value.
            private int getListState(List<CAgentTaskElement> list) {
                StringBuilder builder = new StringBuilder();
                for (CAgentTaskElement activity : list) {
                    builder.append(activity.getId());
                    builder.append(":");
                }
                return builder.toString().hashCode();
            }
        });
    }

    @Override
    protected void updateList(final List<CAgentTaskElement> list, final CellTable<CAgentTaskElement> table,
            List<CAgentTaskElement> result, boolean clear) {
        // Captured before the rows change, because the redraw below can move the scroll bar.
        final int scrollPosition = layout.getScrollPosition();
        if (clear) {
            list.clear();
            list.addAll(result);
        } else {
            // Walks the result backwards and inserts unknown rows at the front, so the result
            // keeps its order at the top: list [B, A] with result [D, C] becomes [C, B, A], then
            // [D, C, B, A]; rows already present (by equals) are replaced in place.
            for (int i = result.size() - 1; i >= 0; i--) {
                CAgentTaskElement cAgentTaskElement = result.get(i);
                int index = list.indexOf(cAgentTaskElement);
                if (index < 0) {
                    list.add(0, cAgentTaskElement);
                } else {
                    list.set(index, cAgentTaskElement);
                }
            }

            // prune this list to its most recent entries
            for (int i = list.size() - 1; i > 100; i--) {
                // Removes rows from the end down to index 101, leaving indices 0 to 100, so 101
                // rows remain; a list of 150 loses its last 49.
                list.remove(i);
            }
        }
        // Re-firing the sort event with the table's current sort list re-sorts the new rows by
        // whichever column the user chose.
        ColumnSortEvent.fire(table, table.getColumnSortList());
        table.redraw();
        layout.setScrollPosition(scrollPosition);
        // The scroll position is restored now and again in a deferred command, which runs after
        // the current event handling returns, in case the browser lays out the redrawn table
        // later.
        Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
            @Override
            public void execute() {
                layout.setScrollPosition(scrollPosition);
            }
        });
    }

    /**
     * Returns the layout, which is the widget callers place on the page.
     */
    public IsWidget getWidget() {
        return layout;
    }

    /**
     * Cell listening for click and keydown; only a click on a row with error data opens a details
     * popup, whose cancel hides it.
     */
    private class DetailsSettingsCell extends AbstractSafeHtmlCell<CAgentTaskElement> {

        @Override
        public void onBrowserEvent(Context context, Element parent,
                CAgentTaskElement object, NativeEvent event,
                ValueUpdater<CAgentTaskElement> valueUpdater) {

            super.onBrowserEvent(context, parent, object, event, valueUpdater);
            // The event type is trimmed and lower-cased before the comparison.
            String type = event.getType().trim().toLowerCase();
            if (type.equals("click")) {
                if (!hasObjectDetails(object)) {
                    return;
                }
                final TitledPopupPanel detailsDialog = new TitledPopupPanel(
                        messages.baseDetails());
                AgentTaskElementDetails details = new AgentTaskElementDetails();
                details.init(object);
                details.setCancelHandler(new AgentTaskElementDetails.CancelHandler() {
                    @Override
                    public void cancel() {
                        detailsDialog.hide();
                    }
                });
                detailsDialog.setWidget(details);
                detailsDialog.center();
            }
        }

        public DetailsSettingsCell(SafeHtmlRenderer<CAgentTaskElement> renderer) {
            super(renderer, "click", "keydown");
        }

        @Override
        protected void render(Context context, SafeHtml data, SafeHtmlBuilder sb) {
            // Always render the image into the Cell.
            if (data != null) {
                sb.append(data);
            }
        }
    }

    private class DetailsColumnRenderer implements
            SafeHtmlRenderer<CAgentTaskElement> {

        @Override
        public SafeHtml render(CAgentTaskElement object) {
            SafeHtmlBuilder sb = new SafeHtmlBuilder();
            String style = "";
            String tooltipText = messages.baseViewDetails();
            if (!hasObjectDetails(object)) {
                style = "opacity_content";
                tooltipText = messages.baseNoDetails();
            }
            sb.appendHtmlConstant("<a class=\"" + style
                    + "\" title=\"" + tooltipText + "\" id=\""
                    + "atei"
                    + object.getId() + "\">" + "<img src=\""
                    + "style/icons30/details.png" + "\" alt=\"wrench\" "
                    + "height=\"20\" width=\"20\"" + "/></a>");
            return sb.toSafeHtml();
        }

        @Override
        public void render(CAgentTaskElement object, SafeHtmlBuilder builder) {
            builder.append(this.render(object));
        }
    }

    /**
     * A row has details when its error data is neither null nor empty.
     */
    private boolean hasObjectDetails(CAgentTaskElement object) {
        return !Strings.isNullOrEmpty(object.getErrorData());
    }

    /**
     * Adapts a task row to the image column's hooks: the title comes from the tool's display name,
     * along with the tool and the package name.
     */
    private class AgentColumn extends AgentImageColumn<CAgentTaskElement> {
        public AgentColumn(Cell<SafeHtml> cell) {
            super(cell);
        }

        @Override
        protected String getTitle(CAgentTaskElement object) {
            return object.getTool().getDisplayName();
        }

        @Override
        protected Tool getTool(CAgentTaskElement object) {
            return object.getTool();
        }

        @Override
        protected String getPackageName(CAgentTaskElement object) {
            return object.getPackageName();
        }
    }

    /**
     * Gives the raw start Date of a row, passed alongside the start column's text function.
     */
    private class StartDateFunction implements Function<CAgentTaskElement, Date> {

        @Override
        public Date apply(CAgentTaskElement input) {
            return input.getStartDate();
        }
    }

    /**
     * Gives the raw end Date of a row, passed alongside the finish column's text function.
     */
    private class EndDateFunction implements Function<CAgentTaskElement, Date> {

        @Override
        public Date apply(CAgentTaskElement input) {
            return input.getEndDate();
        }
    }

    /**
     * Reloads the list using this controller's own service, list and table,
     * without expanding the panel on changes.
     */
    public void loadListFromServer () {
        loadListFromServer(service, list, table, false);
    }
}

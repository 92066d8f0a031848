/*
 * Drives the servers table of a GWT client: it defines the fixed columns, adds one column per
 * agent the server reports, and turns row selections into tag, account and agent start, stop and
 * restart actions. getPage fetches a page through the async service, updateDynamicColumns appends
 * any new agent columns, and then the inherited updateContent renders the rows. The rows in the
 * inherited list feed the lookups used by tag deletion, the settings popup and the agent queries.
 * Most server calls send the filter from getSelectionModelFilter, either for the whole selection
 * or narrowed to one VM id. Inventory reports arrive through an event, are polled by a timer and
 * are fetched by posting a form; createColumns must run before dynamic columns can be added, and
 * staticColumnsSet enforces that.
 */
package com.branovia.vmanage.server.client.modules.servers;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.ImageCell;
import com.google.gwt.cell.client.SafeHtmlCell;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.TextColumn;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.CustomMenuBar;
import com.google.gwt.user.client.ui.FormPanel;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.MenuBar;
import com.google.gwt.user.client.ui.MenuItem;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.UIObject;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.model.shared.AgentTaskAction;
import com.branovia.model.shared.ClientTable;
import com.branovia.model.shared.ColumnFacet;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointVagentStatus;
import com.branovia.model.shared.Facet;
import com.branovia.model.shared.MatcherType;
import com.branovia.model.shared.OsFamily;
import com.branovia.model.shared.OsInfo;
import com.branovia.model.shared.OsSupportInfo;
import com.branovia.model.shared.PushAccountType;
import com.branovia.model.shared.UnmanageCause;
import com.branovia.model.shared.VLinkStatus;
import com.branovia.vmanage.server.client.commons.CommonCssResources;
import com.branovia.vmanage.server.client.commons.CommonResources;
import com.branovia.vmanage.server.client.commons.ExportReportType;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.commons.widgets.button.DropDownMenu;
import com.branovia.vmanage.server.client.controllers.AbstractCommand;
import com.branovia.vmanage.server.client.controllers.DefaultAsyncCallback;
import com.branovia.vmanage.server.client.controllers.Filter;
import com.branovia.vmanage.server.client.controllers.HasTooltipImageColumn;
import com.branovia.vmanage.server.client.controllers.LinkedColumn;
import com.branovia.vmanage.server.client.controllers.MainLayoutController;
import com.branovia.vmanage.server.client.controllers.Permissions;
import com.branovia.vmanage.server.client.controllers.PushAccountChecker;
import com.branovia.vmanage.server.client.controllers.SelectionPageConfigurbaleTableController;
import com.branovia.vmanage.server.client.events.FilterChangedEvent;
import com.branovia.vmanage.server.client.events.RefreshGwtEvent;
import com.branovia.vmanage.server.client.events.TableResizeEvent;
import com.branovia.vmanage.server.client.events.VControllerErrorBusEvent;
import com.branovia.vmanage.server.client.model.CActivityCommand;
import com.branovia.vmanage.server.client.model.CColumnConfiguration;
import com.branovia.vmanage.server.client.model.CCredentials;
import com.branovia.vmanage.server.client.model.CNativeAgent;
import com.branovia.vmanage.server.client.model.CSmartColumnConfigurationImpl;
import com.branovia.vmanage.server.client.model.CSmartColumnToolTipConfigurationImpl;
import com.branovia.vmanage.server.client.model.CTag;
import com.branovia.vmanage.server.client.model.CVAgent;
import com.branovia.vmanage.server.client.model.CVm;
import com.branovia.vmanage.server.client.model.CVmData;
import com.branovia.vmanage.server.client.model.ColumnConfigurationDto;
import com.branovia.vmanage.server.client.model.DynamicAgentColumnConfigurationImpl;
import com.branovia.vmanage.server.client.model.HasTags;
import com.branovia.vmanage.server.client.model.InclusionSmartColumnConfigurationImpl;
import com.branovia.vmanage.server.client.model.JSONQueryFilter;
import com.branovia.vmanage.server.client.model.PageQuery;
import com.branovia.vmanage.server.client.model.ServerPageResult;
import com.branovia.vmanage.server.client.model.TextEllipsisColumn;
import com.branovia.vmanage.server.client.model.commons.ImagesRegistry;
import com.branovia.vmanage.server.client.modules.servers.account.AssignAccountMenuItem;
import com.branovia.vmanage.server.client.modules.servers.account.VmAccountController;
import com.branovia.vmanage.server.client.modules.servers.actions.commands.ApplyRemoveAgentsCommand;
import com.branovia.vmanage.server.client.modules.servers.actions.commands.CreateActivityCommand;
import com.branovia.vmanage.server.client.modules.servers.actions.commands.ManageBranoviaOnServerCommand;
import com.branovia.vmanage.server.client.modules.servers.actions.commands.RefreshServerCommand;
import com.branovia.vmanage.server.client.modules.servers.actions.commands.RemoveServerCommand;
import com.branovia.vmanage.server.client.modules.servers.actions.widgets.ApplyRemoveAgentsPanel;
import com.branovia.vmanage.server.client.modules.servers.actions.widgets.ManageBranoviaOnServerPanel;
import com.branovia.vmanage.server.client.modules.servers.columns.AgentsColumn;
import com.branovia.vmanage.server.client.modules.servers.columns.PackagesColumn;
import com.branovia.vmanage.server.client.modules.servers.columns.SingleAgentColumn;
import com.branovia.vmanage.server.client.modules.servers.columns.SingleNativeAgentColumn;
import com.branovia.vmanage.server.client.modules.servers.columns.StorageUtilizationColumn;
import com.branovia.vmanage.server.client.modules.servers.columns.VmAccountColumn;
import com.branovia.vmanage.server.client.modules.servers.commons.ConflictedTools;
import com.branovia.vmanage.server.client.modules.servers.commons.ConflictedToolsUtils;
import com.branovia.vmanage.server.client.modules.servers.events.InventoryReportCreatedEvent;
import com.branovia.vmanage.server.client.modules.servers.messages.ServersMessages;
import com.branovia.vmanage.server.client.modules.servers.reports.inventory.inprogress.InventoryReportInProgressPanel;
import com.branovia.vmanage.server.client.modules.servers.resources.ServersResources;
import com.branovia.vmanage.server.client.modules.servers.service.ServersGwtServiceAsync;
import com.branovia.vmanage.server.client.modules.servers.settings.ServerSettingsPanel;
import com.branovia.vmanage.server.client.modules.servers.tags.TagColumn;
import com.branovia.vmanage.server.client.modules.servers.tags.TagsController;
import com.branovia.vmanage.server.client.places.VmsPlace;
import com.branovia.vmanage.server.client.service.GwtServiceAsync;
import com.branovia.vmanage.server.client.widgets.DecisionDialog;
import com.branovia.vmanage.server.client.widgets.ErrorDialog;
import com.branovia.vmanage.server.client.widgets.MainLayout;
import com.branovia.vmanage.server.client.widgets.SelectionModelLayout;
import com.branovia.vmanage.server.client.widgets.TitledPopupPanel;
import com.branovia.vmanage.server.shared.Tool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Bound as a singleton, so the timer, popups and dynamic column sets persist for as long as the
 * injector lives. appendFilterTo depends on this, because it reads the search text through the
 * injector's controller rather than through this reference.
 */
@Singleton
public class VmsTableController extends SelectionPageConfigurbaleTableController<CVm> {

    /**
     * Both message bundles are resolved once, when the class loads, from the static injector and
     * are shared by all code in the class.
     */
    private static final ManagerMessages messages = GinInjector.INSTANCE.getMessages();
    private static final ServersMessages serversMessages = GinInjector.INSTANCE.getServersMessages();

    /**
     * Default widths for the fixed columns, passed to each column configuration in createColumns;
     * several are also applied again through setWidth. The two SINGLE_AGENT sizes are the default
     * and minimum width of every dynamic agent column.
     */
    private static final int STATUS_COLUMN_SIZE = 90;
    private static final int SERVER_MANAGED_COLUMN_SIZE = 90;
    private static final int LAST_STATUS_COLLECTED_COLUMN_SIZE = 90;
    private static final int DISCOVERY_TIME_COLUMN_SIZE = 90;
    private static final int NAME_COLUMN_SIZE = 300;
    private static final int IP_COLUMN_COLUMN_SIZE = 310;
    private static final int VAGENT_COLUMN_SIZE = 600;
    private static final int PACKAGES_COLUMN_SIZE = 450;
    private static final int HOST_NAME_COLUMN_SIZE = 250;
    private static final int CLUSTER_NAME_COLUMN_SIZE = 250;
    private static final int DATACENTER_NAME_COLUMN_SIZE = 250;
    private static final int DNS_NAME_COLUMN_SIZE = 350;
    private static final int VHOST_COLUMN_SIZE = 250;
    private static final int VMX_COLUMN_SIZE = 250;
    private static final int GUEST_OS_COLUMN_SIZE = 450;
    private static final int AWS_INSTANCE_TYPE_COLUMN_SIZE = 150;
    private static final int AWS_INSTANCE_PUBLIC_IP_COLUMN_SIZE = 150;
    private static final int AWS_INSTANCE_PUBLIC_DNS_COLUMN_SIZE = 150;
    private static final int AWS_INSTANCE_REGION_COLUMN_SIZE = 150;
    private static final int AWS_INSTANCE_ZONE_COLUMN_SIZE = 150;
    private static final int AWS_INSTANCE_VIRTUALIZATION_COLUMN_SIZE = 150;
    private static final int AWS_INSTANCE_LAUNCH_TIME_COLUMN_SIZE = 150;
    private static final int TAGS_COLUMN_SIZE = 150;
    private static final int PROPERTIES_COLUMN_SIZE = 120;
    private static final int POWER_STATE_COLUMN_SIZE = 50;
    private static final int TOOLS_STATUS_COLUMN_SIZE = 50;
    private static final int TOOLS_VERSION_COLUMN_SIZE = 50;
    private static final int VLINK_VERSION_COLUMN_SIZE = 50;
    private static final int SERVER_CPU_COLUMN_SIZE = 10;
    private static final int SERVER_CPU_UTILIZATION_COLUMN_SIZE = 10;
    private static final int SERVER_MEM_COLUMN_SIZE = 10;
    private static final int SERVER_MEM_UTILIZATION_COLUMN_SIZE = 10;
    private static final int SERVER_STORAGE_COLUMN_SIZE = 10;
    private static final int SERVER_STORAGE_UTILIZATION_COLUMN_SIZE = 10;
    private static final int INSTANCE_UUID_COLUMN_SIZE = 150;
    private static final int CORE_SERVER_ID_COLUMN_SIZE = 150;
    private static final int AGENT_TYPE_COLUMN_SIZE = 50;
    private static final int DISCOVERY_SOURCE_COLUMN_SIZE = 120;
    private static final int SINGLE_AGENT_COLUMN_SIZE = 80;
    private static final int SINGLE_AGENT_COLUMN_MIN_SIZE = 60;
    private static final int ACCOUNT_COLUMN_SIZE = 150;
    private static final int PROTOCOL_IN_USE_COLUMN_SIZE = 50;

    /**
     * Columns searched by the free-text box. getSearchTextFilter builds one case-insensitive like
     * clause per entry and joins them under $or, so a row matches when any of these columns
     * matches. The entries match keys used for column configurations in createColumns.
     */
    private static final String[] SERACH_TEXT_FILTER_COLUMS = {"name", "hostname", "dnsname", "ip", "instanceUuid", "coreid"};

    /**
     * Polling period in milliseconds for checkReportStatus, so the server is asked about report
     * readiness every five seconds.
     */
    private static final int REPORT_STATUS_CHECK_FREQUENCY = 5000;
    /**
     * Parts of the download action URL assembled by downloadReport: the path ends in a question
     * mark, and exactly one of the two parameters follows it.
     */
    private static final String DOWNLOAD_REPORT_URL = "services/inventoryReportDownload?";
    private static final String DISCOVERY_REPORT_ID = "discoveryReportId=";
    private static final String BACKENDS_IDS = "backendsIds=";

    /**
     * Search filter last set through setDataFilter or accepted by collectFilters.
     * getSearchTextFilter reads it, and the filters popup receives it; it stays null until a
     * filter is supplied.
     */
    private MainLayoutController.VmsFilter vmsFilter;

    private final VmsLayout layout;
    private final GwtServiceAsync service;
    private final ServersGwtServiceAsync serversService;

    private final VmsTable vmsTable;
    /**
     * Extra filter supplied through setDataFilter, merged with the inherited filters by
     * collectFilters.
     */
    private Filter<CVm> filter;

    /**
     * Set at the end of createColumns. Until then updateDynamicColumns does nothing, so agent
     * columns always come after the fixed ones.
     */
    private boolean staticColumnsSet = false;

    private final CVmData vmData = new CVmData();

    private final ConflictedToolsUtils conflictedToolsUtils = new ConflictedToolsUtils();

    private final ApplyRemoveAgentsPanel applyRemovePanel;
    private final ManageBranoviaOnServerPanel manageBranoviaOnServerPanel;
    /**
     * Created lazily by createInventoryReportPopup. hideAndClearInventoryReportPopup resets it to
     * null, so the next open builds a fresh popup and registers its cancel handler again.
     */
    private PopupPanel inventoryReportPopup;
    private final CommonCssResources css;
    private final EventBus eventBus;
    /**
     * Id of the report being generated, taken from the last InventoryReportCreatedEvent; the
     * polling timer checks it, and downloadReport(null) sends it.
     */
    private Long discoveryReportId;
    /**
     * Only one polling timer runs at a time, because checkReportStatus cancels any earlier timer
     * before replacing it.
     */
    private Timer reportTimer;
    /**
     * Names of native agents that already have a column. addDynamicNativeAgentsColumns checks this
     * set, so each name gets one column even when later pages report the same agent again.
     */
    private final Set<String> nativeAgentColumns = new HashSet<>();

    /**
     * Passed to scheduleNewRequestTime on each getPage call; 60000 ms is one minute.
     */
    private static final int RECOVER_REFRESH_SCHEDULER_IN_MILIS = 60000;

    /**
     * All dependencies come from the injector. The constructor builds the layout around the table
     * and attaches every handler, so the controller is usable as soon as it is created.
     */
    @Inject
    public VmsTableController(final VmsLayout layout, final VmsTable table, final EventBus eventBus,
            final GwtServiceAsync service, ApplyRemoveAgentsPanel applyRemoveAgentsPanel,
            ManageBranoviaOnServerPanel manageBranoviaOnServerPanel, ServersGwtServiceAsync serversService) {
        // Registers with the base class as the servers table holding CVm rows.
        super(table, eventBus, ClientTable.SERVERS_TABLE, CVm.class);

        this.service = service;
        this.serversService = serversService;
        this.vmsTable = table;
        this.layout = layout;
        this.applyRemovePanel = applyRemoveAgentsPanel;
        this.manageBranoviaOnServerPanel = manageBranoviaOnServerPanel;
        this.eventBus = eventBus;

        // Injects the servers stylesheet before any widget of this module uses its class names.
        ServersResources.INSTANCE.css().ensureInjected();
        this.css = CommonResources.INSTANCE.css();

        this.vmsTable.setPageSize(DEFAULT_PAGE_SIZE);

        // init subcomponents
        layout.setTable(vmsTable, getPager());
        // init runs after setTable, so the layout is built with the table and pager already in
        // place; handlers are attached only after that.
        layout.init();

        // init handlers
        addHandlers(layout, service);
    }

    /**
     * Attaches handlers to the layout's buttons and to the report event, then registers the system
     * settings listener. It is called once from the constructor, so each handler is added once for
     * the singleton.
     */
    private void addHandlers(final VmsLayout layout, final GwtServiceAsync service) {
        layout.addTableSettingsButtonHandler(new TableSettingsHandler());
        layout.setExportButtonHandler(new ClickHandler() {

            @Override
            public void onClick(ClickEvent event) {
                // The export menu is rebuilt on each click, so the admin check below uses the
                // permissions in effect at that moment. Each menu item hides the menu after
                // acting.
                final DropDownMenu menu = new DropDownMenu(layout.getExportButton());
                menu.addMenuItem(serversMessages.generateServersReportHtml(),
                        getServersReportClickHandler(menu, service, ExportReportType.HTML));
                menu.addMenuItem(serversMessages.generateServersReportCsv(),
                        getServersReportClickHandler(menu, service, ExportReportType.CSV));
                // Only admin users are offered the inventory report export.
                if (Permissions.isAdminUser()) {
                    menu.addMenuItem(serversMessages.generateInventoryReport(), getInventoryReportClickHandler(menu));
                }
                menu.show();
            }
        });
        // Layout callbacks for the server actions button and the tags button; both act on the
        // current selection.
        layout.setHandler(new VmsLayout.Handler() {

            @Override
            public void onServerActions() {
                VmsTableController.this.showServerActions(layout.getServerActionsButton());
            }

            @Override
            public void onTags(Widget tagsButton) {
                handleTagButtonClick(tagsButton);
            }
        });
        layout.setShowFiltersButtonHandler(new ClickHandler() {

            @Override
            public void onClick(ClickEvent event) {
                // Both smart group handlers pass the live columnsConfiguration, so the filters
                // popup and the smart group menu see any dynamic agent columns added so far.
                GinInjector.INSTANCE.getSmartGroupsController().showFiltersPopup(columnsConfiguration,
                        layout.getFiltersPanel(), vmsFilter);
            }

        });
        layout.setSmartGroupButtonVisible(true);
        layout.setSmartGroupButtonHandler(new ClickHandler() {

            @Override
            public void onClick(ClickEvent event) {
                GinInjector.INSTANCE.getSmartGroupsController().openSmartGroupMenu(columnsConfiguration,
                        layout.getSmartGroupButton());

            }
        });

        initSelectAllButtonHandler();

        // Handles the result of the inventory report dialog, always clearing the report
        // controller's popup first. A report id starts the five-second polling and shows the
        // in-progress popup. With no id but with backend ids, the file is downloaded at once; with
        // neither, nothing further happens.
        eventBus.addHandler(InventoryReportCreatedEvent.TYPE,
                (InventoryReportCreatedEvent.InventoryReportCreatedHandler) event -> {
            GinInjector.INSTANCE.getInventoryReportController().clearPopup();

            discoveryReportId = event.getDiscoveryReportId();
            if (discoveryReportId != null) {
                checkReportStatus();
                showInProgressWindow();
            } else if (event.getBackendIds() != null) {
                downloadReport(event.getBackendIds());
            }
        });

        loadSystemSettings();
    }

    /**
     * Linear search over the rows in the inherited list; returns null when no loaded row has that
     * id. The long argument is boxed for equals, so a match needs the same numeric value.
     */
    public CVm getCVmById(long cvmId) {
        for (CVm cVm : list) {
            if (cVm.getId().equals(cvmId))
                return cVm;
        }
        return null;
    }

    private void loadSystemSettings() {
        GinInjector.INSTANCE.getSystemSettingsRepository().addListener((model, details) -> {
        });
    }

    /**
     * Opens the inventory report dialog. Periodic table refresh is stopped first. The popup is
     * reused across clicks, because createInventoryReportPopup builds it only once.
     */
    private ClickHandler getInventoryReportClickHandler(final DropDownMenu menu) {
        return new ClickHandler() {

            @Override
            public void onClick(ClickEvent event) {
            	stopPeriodicRefresh();
                createInventoryReportPopup();
                inventoryReportPopup.setTitle(serversMessages.inventoryReportHeader());
                inventoryReportPopup.setWidget(GinInjector.INSTANCE.getInventoryReportController().getWidget());
                inventoryReportPopup.asWidget().addStyleName(css.popupWindow());
                inventoryReportPopup.center();
                menu.hide();
            }
        };
    }

    /**
     * Builds the report from the query returned by getAllEntriesPageQuery, not from the current
     * page query. reportType selects HTML or CSV output, and the report is titled with the servers
     * tab name.
     */
    private ClickHandler getServersReportClickHandler(final DropDownMenu menu, final GwtServiceAsync service,
            final ExportReportType reportType) {
        return new ClickHandler() {

            @Override
            public void onClick(ClickEvent event) {
                PageQuery<CVm> query = getAllEntriesPageQuery();
                setReportResponse(query, messages.widgetsServersTab(), reportType);
                menu.hide();

            }
        };
    }

    /**
     * Polls the server every REPORT_STATUS_CHECK_FREQUENCY ms. The timer is cancelled once the
     * report is ready, which then triggers the download, or on the first failed call. Each call
     * cancels any earlier timer before replacing reportTimer.
     */
    private void checkReportStatus() {
        if (reportTimer != null) {
            reportTimer.cancel();
        }
        reportTimer = new Timer() {

            @Override
            public void run() {
                // While discoveryReportId is null, each tick does nothing and the timer keeps
                // running.
                if (discoveryReportId != null) {
                    serversService.isDiscoveryReportReady(discoveryReportId,
                            new DefaultAsyncCallback<Boolean>() {

                        @Override
                        public void onSuccess(Boolean reportReady) {
                            super.onSuccess(reportReady);
                            if (reportReady) {
                                reportTimer.cancel();
                                // Passing null selects the discoveryReportId form of the download
                                // URL.
                                downloadReport(null);
                            }

                        }

                        @Override
                        public void onFailureDo(Throwable caught) {
                            super.onFailureDefault(caught);
                            reportTimer.cancel();

                        }
                    });
                }

            }
        };
        // Repeats until cancelled; the first check runs one period after scheduling, not
        // immediately.
        reportTimer.scheduleRepeating(REPORT_STATUS_CHECK_FREQUENCY);

    }

    /**
     * Starts the download by submitting the main layout's report download form as a multipart
     * POST, with the ids in the action's query string. With backendIds null, it sends the current
     * discoveryReportId. Otherwise each id is followed by a comma; for example, [3, 7] gives
     * services/inventoryReportDownload?backendsIds=3,7,
     */
    private void downloadReport(List<Long> backendIds) {
        final FormPanel form = GinInjector.INSTANCE.getMainLayout().getReportDownloadForm();
        form.setEncoding(FormPanel.ENCODING_MULTIPART);
        form.setMethod(FormPanel.METHOD_POST);
        StringBuilder action = new StringBuilder();
        action.append(DOWNLOAD_REPORT_URL);
        if (backendIds == null) {
            action.append(DISCOVERY_REPORT_ID).append(discoveryReportId);
        } else {
            action.append(BACKENDS_IDS);
            for (Long backendId : backendIds) {
                action.append(backendId).append(",");
            }
        }
        form.setAction(action.toString());
        form.submit();
    }

    /**
     * Creates a new progress popup on each call. Its close button only hides the popup and leaves
     * the polling timer running.
     */
    private void showInProgressWindow() {
        final InventoryReportInProgressPanel inProgressPanel = new InventoryReportInProgressPanel();

        PopupPanel inProgressPopup = new TitledPopupPanel();
        inProgressPopup.setWidget(inProgressPanel);
        inProgressPopup.setTitle(serversMessages.consolesReportInProgressHeader());
        inProgressPopup.asWidget().addStyleName(css.popupWindow());
        inProgressPanel.setCloseButtonHandler(event -> inProgressPopup.hide());
        inProgressPopup.center();

    }


    /**
     * Builds the popup once and registers the cancel handler on the report controller at that
     * moment. The handler hides the popup and clears the controller's popup state. Every open
     * calls this method, so later calls return without doing anything.
     */
    private void createInventoryReportPopup() {
        if (inventoryReportPopup == null) {
            inventoryReportPopup = new TitledPopupPanel();
            GinInjector.INSTANCE.getInventoryReportController().setCancelButtonHandler(new ClickHandler() {

                @Override
                public void onClick(ClickEvent event) {
                    inventoryReportPopup.hide();
                    GinInjector.INSTANCE.getInventoryReportController().clearPopup();
                }
            });
        }
    }

    /**
     * Adds columns for agents first seen in this page result. It exits until createColumns has
     * run, and also exits when the result carries no installed agents, even if dynamic facets
     * exist. The installed agents are copied into a HashSet so that facet-derived agents merge
     * with equal ones. New agent and native agent columns are then added, and the table is resized
     * once.
     */
    private void updateDynamicColumns(ServerPageResult<CVm> result) {
        Collection<CVAgent> installedAndDriftedAgents = result.getInstalledAgents();
        List<ColumnFacet> dynamicFacets = result.getDynamicFacets();
        if (!staticColumnsSet || installedAndDriftedAgents == null) {
            return;
        }

        // This is the result's own native agent collection, so addDynamicColumnsBasedOn adds the
        // facet-derived native agents directly into it.
        Collection<CNativeAgent> nativeAgents = result.getNativeAgents();
        Set<CVAgent> agents = new HashSet<CVAgent>(installedAndDriftedAgents);
        addDynamicColumnsBasedOn(agents, nativeAgents, dynamicFacets);

        addDynamicAgentsColumns(agents);
        addDynamicNativeAgentsColumns(nativeAgents);
        resizeColumns();
    }

    /**
     * Turns each dynamic facet's column key into a placeholder agent, so a column exists even for
     * agents missing from this page. A key with a comma is read as name,version: "foo,1.2" becomes
     * a CVAgent whose Tool has name foo and version 1.2. A key without a comma, such as "bar",
     * becomes a native agent named bar. Any parts after the second are ignored.
     */
    private void addDynamicColumnsBasedOn(Set<CVAgent> agents, Collection<CNativeAgent> nativeAgents, List<ColumnFacet> dynamicFacets) {
        if (dynamicFacets == null) {
            return;
        }

        for (ColumnFacet columnFacet : dynamicFacets) {
            String columnKey = columnFacet.getColumnKey();
            String[] split = columnKey.split(",");
            if (split.length > 1) {
                final CVAgent cvAgent = new CVAgent();
                Tool tool = new Tool(split[0], split[1]);
                cvAgent.setTool(tool);
                agents.add(cvAgent);
            } else {
                final CNativeAgent nativeAgent = new CNativeAgent();
                nativeAgent.setName(split[0]);
                nativeAgents.add(nativeAgent);
            }
        }
    }

    /**
     * Adds one SingleAgentColumn for each agent not yet in agentColumnConfigsToAgents. The map
     * entry is put before doAddColumn, and its presence makes later pages skip that agent.
     */
    private void addDynamicAgentsColumns(Set<CVAgent> agents) {
        for (final CVAgent agent : agents) {
            if (agentColumnConfigsToAgents.containsKey(agent)) {
                continue;
            }
            DynamicAgentColumnConfigurationImpl<CVm> dynamicAgentColumnConfig = createDynamicAgentColumnConfig(agent);
            final SingleAgentColumn column = new SingleAgentColumn(agent, dynamicAgentColumnConfig);
            agentColumnConfigsToAgents.put(agent, dynamicAgentColumnConfig);
            doAddColumn(dynamicAgentColumnConfig, column, new FilterValuesMenuHandler());
        }
    }

    /**
     * Same pattern for native agents, tracked by name in nativeAgentColumns; the config is also
     * recorded in nativeAgentColumnConfigsToAgents.
     */
    private void addDynamicNativeAgentsColumns(Collection<CNativeAgent> nativeAgents) {
        for (CNativeAgent agent : nativeAgents) {
            final String agentName = agent.getName();
            if (nativeAgentColumns.contains(agentName)) {
                continue;
            }
            DynamicAgentColumnConfigurationImpl<CVm> dynamicAgentColumnConfig = createDynamicNativeAgentColumnConfig(agent);
            final SingleNativeAgentColumn column = new SingleNativeAgentColumn(agentName, dynamicAgentColumnConfig);
            nativeAgentColumns.add(agentName);
            nativeAgentColumnConfigsToAgents.put(agent, dynamicAgentColumnConfig);
            doAddColumn(dynamicAgentColumnConfig, column, new FilterValuesMenuHandler());
        }
    }

    /**
     * Builds the column config for an installed agent. The key is the agent's unique name, and the
     * header is its full name with the vendor icon HTML. Default and minimum widths come from the
     * SINGLE_AGENT sizes. loadState applies saved user settings before sorting is switched off for
     * the column.
     */
    private DynamicAgentColumnConfigurationImpl<CVm> createDynamicAgentColumnConfig(final CVAgent agent) {
        DynamicAgentColumnConfigurationImpl<CVm> columnConfig = new DynamicAgentColumnConfigurationImpl<>(agent.getUniqueName(),
                agent.getFullName(), getAgentIconHtml(agent.getTool(), false), false, columnsConfiguration.size(),
                SINGLE_AGENT_COLUMN_SIZE, SINGLE_AGENT_COLUMN_MIN_SIZE, false);
        loadState(columnConfig);
        columnConfig.setShouldDisplaySorting(false);
        return columnConfig;
    }

    /**
     * Native agents are keyed by their plain name, and the header is that name plus the unmanaged
     * suffix. Their icon is looked up with a Tool built from the name and version "0", and the
     * unmanaged overlay is drawn on it.
     */
    private DynamicAgentColumnConfigurationImpl<CVm> createDynamicNativeAgentColumnConfig(final CNativeAgent agent) {
        String unmanaged = messages.unmanagedSuffix();
        DynamicAgentColumnConfigurationImpl<CVm> columnConfig = new DynamicAgentColumnConfigurationImpl<>(agent.getName(),
                agent.getName() + " " + unmanaged, getAgentIconHtml(new Tool(agent.getName(), "0"), true), false, columnsConfiguration.size(),
                SINGLE_AGENT_COLUMN_SIZE, SINGLE_AGENT_COLUMN_MIN_SIZE, false);
        loadState(columnConfig);
        columnConfig.setShouldDisplaySorting(false);
        return columnConfig;
    }


    /**
     * Copies saved settings into a new dynamic column config, but only when no column with that
     * key is registered yet. Every saved DTO with the same key is applied in order, so the last
     * one wins. Nothing happens while tableConfiguration or its column list is null.
     */
    private void loadState(DynamicAgentColumnConfigurationImpl<CVm> columnConfig) {
        if (getColumnConfigByKey(columnConfig.getKey()) == null) {
            if (tableConfiguration != null && tableConfiguration.getColumnConfigurations() != null) {
                for (ColumnConfigurationDto<CVm> dto : tableConfiguration.getColumnConfigurations()) {
                    if (columnConfig.getKey().equals(dto.getKey())) {
                        updateConfigValues(dto, columnConfig);
                    }
                }
            }
        }
    }

    /**
     * Returns header HTML: a 19 by 19 pixel vendor icon drawn as the div background. For unmanaged
     * agents, a 13 by 13 overlay image is positioned over the icon's left edge.
     */
    private String getAgentIconHtml(final Tool tool, final boolean isUnmanaged) {
    	String unmanaged = "<img style=\"position: absolute; left: -3px; top: 7px;\" " + "alt=\"icon\" " + "height=\"13\" "
                + "src=\"style/icons30/unmanaged.png\" " + "width=\"13\"/>" + "&nbsp;";
    	return "<div style=\"background: url('"
        + ImagesRegistry.getAgentVendor20Icon(tool) + "') no-repeat; background-size:19px 19px; float: left; position: relative; top: -1px; "
        + "left: 6px; height: 19px; width: 19px; margin-right: -5px; overflow: visible;\"> " + (isUnmanaged ? unmanaged : "")
        + "</div>";
    }

    /**
     * Chooses which agents to offer for an action on the given VMs. STOP keeps every agent. Any
     * other action, including the null action used by showVmSettings, keeps only agents that
     * canBeInstalled on those VMs. A null agents list gives an empty result.
     */
    public List<CVAgent> getVAgentsForVmsByAction(Collection<CVm> vms, AgentTaskAction action, List<CVAgent> agents) {
        List<CVAgent> result = new ArrayList<CVAgent>();

        if (agents != null) {
            for (CVAgent agent : agents) {
                if (AgentTaskAction.STOP.equals(action)) {
                    result.add(agent);
                } else if (canBeInstalled(agent, vms)) {
                    result.add(agent);
                }
            }
        }
        return result;
    }

    /**
     * With combined OS types and all pages selected, the rows on other pages cannot be checked, so
     * the agent must support every OS family. Otherwise each given VM must support the agent; null
     * or empty vms pass.
     */
    private boolean canBeInstalled(CVAgent agent, Collection<CVm> vms) {
    	if (isCombinedOsType && checkoxValueUpdater.isSelectAllPages()) {
    		return determineIfAgentSupportMultipleOsFamilies(agent);
    	} else {
    		if (vms == null) {
	            return true;
	        }
	        for (CVm vm : vms) {
	            if (!canBeInstalled(agent, vm)) {
	                return false;
	            }
	        }
	        return true;
    	}
    }

    /**
     * True only if the agent's support list covers all four families: Windows, Linux, Solaris and
     * AIX. An agent for Linux and Windows alone returns false. Results are ORed across entries, so
     * order and repeats do not matter.
     */
    private boolean determineIfAgentSupportMultipleOsFamilies(CVAgent agent) {
        boolean isWindowsSupported = false;
        boolean isLinuxSupported = false;
        boolean isSolarisSupported = false;
        boolean isAixSupported = false;
        for (OsSupportInfo supportInfo : agent.getOsSupportInfo()) {
            isLinuxSupported |= supportInfo.getFamily().equals(OsFamily.LINUX);
            isWindowsSupported |= supportInfo.getFamily().equals(OsFamily.WINDOWS);
            isSolarisSupported |= supportInfo.getFamily().equals(OsFamily.SOLARIS);
            isAixSupported |= supportInfo.getFamily().equals(OsFamily.AIX);
        }
        return isWindowsSupported && isLinuxSupported && isSolarisSupported && isAixSupported;
    }


    /**
     * True as soon as one support entry accepts the VM's OS info; an agent with an empty support
     * list is never installable.
     */
    private boolean canBeInstalled(CVAgent agent, CVm vm) {
        OsInfo osInfo = vm.getOsInfo();
        for (OsSupportInfo osi : agent.getOsSupportInfo()) {
            if (osi.isSupported(osInfo)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Closes the report popup and drops it, so the next open builds a new one. The popup must
     * already exist when this is called.
     */
    public void hideAndClearInventoryReportPopup() {
        inventoryReportPopup.hide();
        inventoryReportPopup = null;
    }

    /**
     * Registers the fixed columns in display order. Each config takes columnsConfiguration.size()
     * at the moment it is built. The method ends by pushing the name sort and setting
     * staticColumnsSet, after which dynamic agent columns may be added.
     */
    @Override
    protected void createColumns() {
        // Add selection column
        addSelectionColumn();

        // The status column has a fixed width and a centered header, and cannot be sorted.
        CColumnConfiguration<CVm> statusColumnConfig = new CSmartColumnConfigurationImpl<CVm>("status",
                messages.controllersServersTableStatus(), true, columnsConfiguration.size(), STATUS_COLUMN_SIZE);
        statusColumnConfig.setShouldDisplaySorting(false);
        statusColumnConfig.setAutoExpandable(false);
        statusColumnConfig.setHeaderPosition(CColumnConfiguration.HeaderPosition.CENTER);
        // Passing false means running or queued installations take precedence over every other
        // status icon.
        Column<CVm, String> statusColumn = new StatusColumn(new VmStatusImageFunction(false));
        doAddColumn(statusColumnConfig, statusColumn, new FilterValuesMenuHandler());

        CColumnConfiguration<CVm> lastStatusCollectedConfig = new CSmartColumnConfigurationImpl<CVm>("lastStatusCollected",
                messages.controllersServersTableLastStatusCollected(), true, columnsConfiguration.size(),
                LAST_STATUS_COLLECTED_COLUMN_SIZE);
        // This column and initialDiscoveredTime use the date filter menu; free-text columns use
        // the default menu, and enumerated ones use FilterValuesMenuHandler.
        TextEllipsisColumn<CVm> lastStatusCollectedColumn = new TextEllipsisColumn<>(lastStatusCollectedConfig.getValueProvider());
        doAddColumn(lastStatusCollectedConfig, lastStatusCollectedColumn, new DateFilterValuesMenuHandler());

        // Add name column
        CColumnConfiguration<CVm> nameColumnConfig = new CSmartColumnConfigurationImpl<CVm>("name", messages.controllersServersTableName(),
                true, columnsConfiguration.size(), NAME_COLUMN_SIZE);
        VmNameColumn nameColumn = new VmNameColumn(nameColumnConfig.getValueProvider());
        doAddColumn(nameColumnConfig, nameColumn, getDefaultFilterMenuHandler());

        // Add agent column
        final InclusionSmartColumnConfigurationImpl<CVm> vAgentsColumnConfig = new InclusionSmartColumnConfigurationImpl<CVm>("agent",
                messages.controllersServersTableAgents(), false, columnsConfiguration.size(), VAGENT_COLUMN_SIZE);
        vAgentsColumnConfig.setShouldDisplaySorting(false);

        // When the rendered agents need more room, the column raises its config's minimum width
        // and the resize manager lays out all columns again. The packages column below does the
        // same.
        AgentsColumn agentsColumn = new AgentsColumn(new SafeHtmlCell()) {
            @Override
            protected void onSizeChanged(int minWidth) {
                vAgentsColumnConfig.setMinWidth(minWidth);
                resizeManager.resizeColumns(false);
            }
        };
        doAddColumn(vAgentsColumnConfig, agentsColumn, new FilterValuesMenuHandler());

        // Type
        CColumnConfiguration<CVm> machineTypeColumnConfig = new CSmartColumnConfigurationImpl<CVm>("machineType",
                messages.controllersServersTableType(), true, columnsConfiguration.size(), AGENT_TYPE_COLUMN_SIZE);
        machineTypeColumnConfig.setAutoExpandable(false);
        machineTypeColumnConfig.setHeaderPosition(CColumnConfiguration.HeaderPosition.CENTER);
        // The machine type column shows an icon per source type, with the row's machineType value
        // as its tooltip.
        Column<CVm, String> agentTypeColumn = new TypeColumn(new TypeImageFunction());
        doAddColumn(machineTypeColumnConfig, agentTypeColumn, new FilterValuesMenuHandler());

        // Add package name column
        final InclusionSmartColumnConfigurationImpl<CVm> packagesColumnConfig = new InclusionSmartColumnConfigurationImpl<CVm>(
                "packageName", messages.controllersServersTableServices(), false, columnsConfiguration.size(), PACKAGES_COLUMN_SIZE);
        PackagesColumn packagesColumn = new PackagesColumn(new SafeHtmlCell()) {
            @Override
            protected void onSizeChanged(int minWidth) {
                packagesColumnConfig.setMinWidth(minWidth);
                resizeManager.resizeColumns(false);
            }
        };
        packagesColumnConfig.setShouldDisplaySorting(false);
		doAddColumn(packagesColumnConfig, packagesColumn, new FilterValuesMenuHandler());

		// Protocol
        CColumnConfiguration<CVm> protocolInUseColumnConfig = new CSmartColumnConfigurationImpl<CVm>("protocolInUse", messages.serversProtocolInUseColumn(), false, columnsConfiguration.size(), PROTOCOL_IN_USE_COLUMN_SIZE);
        protocolInUseColumnConfig.setWidth(PROTOCOL_IN_USE_COLUMN_SIZE);
        TextColumn<CVm> protocolInUseColumn  = new TextEllipsisColumn<CVm>(protocolInUseColumnConfig.getValueProvider());
        doAddColumn(protocolInUseColumnConfig, protocolInUseColumn, new FilterValuesMenuHandler());

        // Add ip column
        final CColumnConfiguration<CVm> ipColumnConfig = new CSmartColumnConfigurationImpl<CVm>("ip",
                messages.controllersServersTableIP(), true, columnsConfiguration.size(), IP_COLUMN_COLUMN_SIZE);
        // IP filtering uses the ip matcher for single values instead of the default matcher.
        ipColumnConfig.setSingleValueFilterMatcher(MatcherType.ip);
        TextColumn<CVm> ipColumn = new TextEllipsisColumn<CVm>(ipColumnConfig.getValueProvider());
        doAddColumn(ipColumnConfig, ipColumn, getDefaultFilterMenuHandler());

        // Add host name column
        CColumnConfiguration<CVm> hostNameColumnConfig = new CSmartColumnConfigurationImpl<CVm>("hostname",
                messages.controllersServersTableHostName(), true, columnsConfiguration.size(), HOST_NAME_COLUMN_SIZE);
        TextColumn<CVm> hostNameColumn = new TextEllipsisColumn<CVm>(hostNameColumnConfig.getValueProvider());
        doAddColumn(hostNameColumnConfig, hostNameColumn, getDefaultFilterMenuHandler());

        // Add cluster name column
        CColumnConfiguration<CVm> clusterNameColumnConfig = new CSmartColumnConfigurationImpl<CVm>("clusterName",
                messages.controllersServersTableClusterName(), false, columnsConfiguration.size(), CLUSTER_NAME_COLUMN_SIZE);
        TextColumn<CVm> clusterNameColumn = new TextEllipsisColumn<CVm>(clusterNameColumnConfig.getValueProvider());
        doAddColumn(clusterNameColumnConfig, clusterNameColumn, new FilterValuesMenuHandler());

        // Add datacenter name column
        CColumnConfiguration<CVm> datacenterNameColumnConfig = new CSmartColumnConfigurationImpl<CVm>("dataCenterName",
                messages.controllersServersTableDatacenterName(), false, columnsConfiguration.size(), DATACENTER_NAME_COLUMN_SIZE);
        TextColumn<CVm> datacenterNameColumn = new TextEllipsisColumn<CVm>(datacenterNameColumnConfig.getValueProvider());
        doAddColumn(datacenterNameColumnConfig, datacenterNameColumn, new FilterValuesMenuHandler());

        // Add dns name column
        CColumnConfiguration<CVm> dnsNameColumnConfig = new CSmartColumnConfigurationImpl<CVm>("dnsname",
                messages.controllersServersTableDnsName(), false, columnsConfiguration.size(), DNS_NAME_COLUMN_SIZE);
        TextColumn<CVm> dnsNameColumn = new TextEllipsisColumn<CVm>(dnsNameColumnConfig.getValueProvider());
        doAddColumn(dnsNameColumnConfig, dnsNameColumn, getDefaultFilterMenuHandler());

        // Add host label column
        CColumnConfiguration<CVm> hostColumnConfig = new CSmartColumnConfigurationImpl<CVm>("hostLabel",
                messages.controllersServersTableVHost(), false, columnsConfiguration.size(),
                VHOST_COLUMN_SIZE);
        // The hover text for the host column is the host label itself; a null label shows as
        // empty.
        TextColumn<CVm> vhostColumn = new TextEllipsisColumn<CVm>(hostColumnConfig.getValueProvider()) {
			@Override
			protected String getTitle(CVm object) {
				return Strings.nullToEmpty(object.getHostLabel());
			}
        };
        doAddColumn(hostColumnConfig, vhostColumn, new FilterValuesMenuHandler());

        // Add VMX column
        CColumnConfiguration<CVm> vmxColumnConfig = new CSmartColumnConfigurationImpl<CVm>("vmxPath",
                messages.controllersServersTableVMXPath(), false, columnsConfiguration.size(),
                VMX_COLUMN_SIZE);
        TextColumn<CVm> vmxColumn = new TextEllipsisColumn<CVm>(vmxColumnConfig.getValueProvider());
        doAddColumn(vmxColumnConfig, vmxColumn, getDefaultFilterMenuHandler());

        // Add guest OS column
        CColumnConfiguration<CVm> osColumnConfig = new CSmartColumnConfigurationImpl<CVm>("osFullName",
                messages.controllersServersTableOS(), true, columnsConfiguration.size(),
                GUEST_OS_COLUMN_SIZE);
        TextColumn<CVm> guestOSColumn = new TextEllipsisColumn<CVm>(osColumnConfig.getValueProvider());
        doAddColumn(osColumnConfig, guestOSColumn, getDefaultFilterMenuHandler());

     // tag column
        final InclusionSmartColumnConfigurationImpl<CVm> tagsColumnConfig = new InclusionSmartColumnConfigurationImpl<CVm>("source,tagName",
                messages.controllersServersTableTags(), true, columnsConfiguration.size(), TAGS_COLUMN_SIZE, TAGS_COLUMN_SIZE);
        tagsColumnConfig.setShouldDisplaySorting(false);
        TagColumn tagsColumn = new TagColumn(new SafeHtmlCell(), tagsColumnConfig) {
            @Override
            protected void onTagDelete(final Long vmId, String vmName, final Long tagId, String tagName) {
                DecisionDialog decisionDialog = new DecisionDialog(messages.controllersRemoveTagTitle(), messages
                        .controllersRemoveTagConfirmation(tagName, vmName));
                decisionDialog.setDecisionHandler(new DecisionDialogHandler(vmId, tagId, decisionDialog));
                decisionDialog.center();
            }

        };
        doAddColumn(tagsColumnConfig, tagsColumn, new FilterValuesMenuHandler());

        // Add properties column
        CColumnConfiguration<CVm> propertiesColumnConfig = new CSmartColumnConfigurationImpl<CVm>("property",
                messages.controllersServersTableProperties(), false, columnsConfiguration.size(), PROPERTIES_COLUMN_SIZE);
        TextColumn<CVm> propertiesColumn = new TextEllipsisColumn<CVm>(propertiesColumnConfig.getValueProvider());
        // The properties column can be neither sorted nor filtered.
        propertiesColumnConfig.setShouldDisplaySorting(false);
        propertiesColumnConfig.setShouldDisplayFilter(false);
        doAddColumn(propertiesColumnConfig, propertiesColumn, getDefaultFilterMenuHandler());

        // Add aws type column
        CColumnConfiguration<CVm> awsTypeColumnConfig = new CSmartColumnConfigurationImpl<CVm>("awsInstanceType",
                messages.controllersServersTableAWSType(), false, columnsConfiguration.size(), AWS_INSTANCE_TYPE_COLUMN_SIZE);
        TextColumn<CVm> awsTypeColumn = new TextEllipsisColumn<CVm>(awsTypeColumnConfig.getValueProvider());
        doAddColumn(awsTypeColumnConfig, awsTypeColumn, getDefaultFilterMenuHandler());

        CColumnConfiguration<CVm> awsPublicIpColumnConfig = new CSmartColumnConfigurationImpl<CVm>("awsPublicIpAddress",
                messages.controllersServersTableAWSPublicIP(), false, columnsConfiguration.size(), AWS_INSTANCE_PUBLIC_IP_COLUMN_SIZE);
        TextColumn<CVm> awsPublicIpColumn = new TextEllipsisColumn<CVm>(awsPublicIpColumnConfig.getValueProvider());
        doAddColumn(awsPublicIpColumnConfig, awsPublicIpColumn, getDefaultFilterMenuHandler());

        CColumnConfiguration<CVm> awsPublicDnsColumnConfig = new CSmartColumnConfigurationImpl<CVm>("awsPublicDnsName",
                messages.controllersServersTableAWSPublicDNS(), false, columnsConfiguration.size(), AWS_INSTANCE_PUBLIC_DNS_COLUMN_SIZE);
        TextColumn<CVm> awsPublicDnsColumn = new TextEllipsisColumn<CVm>(awsPublicDnsColumnConfig.getValueProvider());
        doAddColumn(awsPublicDnsColumnConfig, awsPublicDnsColumn, getDefaultFilterMenuHandler());

        CColumnConfiguration<CVm> awsRegionColumnConfig = new CSmartColumnConfigurationImpl<CVm>("awsRegion",
                messages.controllersServersTableAWSRegion(), false, columnsConfiguration.size(), AWS_INSTANCE_REGION_COLUMN_SIZE);
        TextColumn<CVm> awsRegionColumn = new TextEllipsisColumn<CVm>(awsRegionColumnConfig.getValueProvider());
        doAddColumn(awsRegionColumnConfig, awsRegionColumn, getDefaultFilterMenuHandler());

        CColumnConfiguration<CVm> awsZoneColumnConfig = new CSmartColumnConfigurationImpl<CVm>("awsZone",
                messages.controllersServersTableAWSZone(), false, columnsConfiguration.size(), AWS_INSTANCE_ZONE_COLUMN_SIZE);
        TextColumn<CVm> awsZoneColumn = new TextEllipsisColumn<CVm>(awsZoneColumnConfig.getValueProvider());
        doAddColumn(awsZoneColumnConfig, awsZoneColumn, getDefaultFilterMenuHandler());

        CColumnConfiguration<CVm> awsVirtualizationColumnConfig = new CSmartColumnConfigurationImpl<CVm>("awsVirtualzation",
                messages.controllersServersTableAWSVirtualization(), false, columnsConfiguration.size(), AWS_INSTANCE_VIRTUALIZATION_COLUMN_SIZE);
        TextColumn<CVm> awsVirtualizationColumn = new TextEllipsisColumn<CVm>(awsVirtualizationColumnConfig.getValueProvider());
        doAddColumn(awsVirtualizationColumnConfig, awsVirtualizationColumn, getDefaultFilterMenuHandler());

        CColumnConfiguration<CVm> awsLaunchTimeColumnConfig = new CSmartColumnConfigurationImpl<CVm>("awsLaunchTime",
                messages.controllersServersTableAWSlaunchTime(), false, columnsConfiguration.size(), AWS_INSTANCE_LAUNCH_TIME_COLUMN_SIZE);
        TextColumn<CVm> awsLaunchTimeColumn = new TextEllipsisColumn<CVm>(awsLaunchTimeColumnConfig.getValueProvider());
        doAddColumn(awsLaunchTimeColumnConfig, awsLaunchTimeColumn, getDefaultFilterMenuHandler());


        // The power state column starts with ON preselected as a filter value. applyFilters(false)
        // is called right after this column is added, before the remaining columns are built.
        CColumnConfiguration<CVm> powerStateColumnConfig = new CSmartColumnConfigurationImpl<CVm>("powerState",
                messages.controllersServersTablePower(), false, columnsConfiguration.size(), POWER_STATE_COLUMN_SIZE);
        powerStateColumnConfig.setFilterValues(new String[] {
                EndpointServerPowerState.ON.toString()
        });
        TextEllipsisColumn<CVm> powerStateColumn = new TextEllipsisColumn<CVm>(powerStateColumnConfig.getValueProvider());
        doAddColumn(powerStateColumnConfig, powerStateColumn, new FilterValuesMenuHandler());
        applyFilters(false);

        CColumnConfiguration<CVm> toolsStatausColumnConfig = new CSmartColumnConfigurationImpl<CVm>("toolsRunningStatus",
                messages.controllersServersTableToolsStatus(), false, columnsConfiguration.size(), TOOLS_STATUS_COLUMN_SIZE);
        TextEllipsisColumn<CVm> toolsStatusColumn = new TextEllipsisColumn<CVm>(toolsStatausColumnConfig.getValueProvider());
        doAddColumn(toolsStatausColumnConfig, toolsStatusColumn, new FilterValuesMenuHandler());

        CColumnConfiguration<CVm> toolsVersionColumnConfig = new CSmartColumnConfigurationImpl<CVm>("toolsVersion",
                messages.controllersServersTableToolsVersion(), false, columnsConfiguration.size(), TOOLS_VERSION_COLUMN_SIZE);
        TextEllipsisColumn<CVm> toolsVersionColumn = new TextEllipsisColumn<CVm>(toolsVersionColumnConfig.getValueProvider());
        doAddColumn(toolsVersionColumnConfig, toolsVersionColumn, new FilterValuesMenuHandler());

        CColumnConfiguration<CVm> instanceUuidColumnConfig = new CSmartColumnConfigurationImpl<CVm>("instanceUuid",
                messages.controllersServersTableInstanceUUID(), false, columnsConfiguration.size(), INSTANCE_UUID_COLUMN_SIZE);
        instanceUuidColumnConfig.setWidth(INSTANCE_UUID_COLUMN_SIZE);
        TextColumn<CVm> instanceUuidColumn = new TextEllipsisColumn<CVm>(instanceUuidColumnConfig.getValueProvider());
        doAddColumn(instanceUuidColumnConfig, instanceUuidColumn, getDefaultFilterMenuHandler());

        CColumnConfiguration<CVm> coreServerIdColumnConfig = new CSmartColumnConfigurationImpl<CVm>("coreid",
                messages.serversTableCoreServerId(), false, columnsConfiguration.size(), CORE_SERVER_ID_COLUMN_SIZE);
        TextColumn<CVm> coreServerIdColumn = new TextEllipsisColumn<CVm>(coreServerIdColumnConfig.getValueProvider());
        doAddColumn(coreServerIdColumnConfig, coreServerIdColumn, getDefaultFilterMenuHandler());

        CColumnConfiguration<CVm> vlilinkVersionColumnConfig = new CSmartColumnConfigurationImpl<CVm>("vlinkVersion",
                messages.controllersServersTableVlinkVersion(), false, columnsConfiguration.size(), VLINK_VERSION_COLUMN_SIZE);
        vlilinkVersionColumnConfig.setWidth(VLINK_VERSION_COLUMN_SIZE);
        TextColumn<CVm> vlilinkVersionColumn = new TextEllipsisColumn<CVm>(vlilinkVersionColumnConfig.getValueProvider());
        doAddColumn(vlilinkVersionColumnConfig, vlilinkVersionColumn, new FilterValuesMenuHandler());

        // discovery source
        CColumnConfiguration<CVm> discoverySourceColumnConfig = new CSmartColumnConfigurationImpl<CVm>("discoverySource",
                messages.serversColumnDisconverySource(), true, columnsConfiguration.size(), DISCOVERY_SOURCE_COLUMN_SIZE);
        TextColumn<CVm> vCenterColumn = new TextEllipsisColumn<CVm>(discoverySourceColumnConfig.getValueProvider());
        doAddColumn(discoverySourceColumnConfig, vCenterColumn, new FilterValuesMenuHandler());

        // vm account
        CColumnConfiguration<CVm> accountColumnConfig = new CSmartColumnConfigurationImpl<CVm>("assignedAccount", messages.controllersServersTableAccount(), true, columnsConfiguration.size(), ACCOUNT_COLUMN_SIZE);
        accountColumnConfig.setWidth(ACCOUNT_COLUMN_SIZE);
        // The account column renders through VmAccountColumn instead of a plain ellipsis column.
        TextColumn<CVm> accountColumn = new VmAccountColumn(accountColumnConfig.getValueProvider());
        doAddColumn(accountColumnConfig, accountColumn, new FilterValuesMenuHandler());

        CColumnConfiguration<CVm> discoveryTimeConfig = new CSmartColumnConfigurationImpl<CVm>("initialDiscoveredTime",
                messages.controllersServersTableDiscoveryTime(), false, columnsConfiguration.size(), DISCOVERY_TIME_COLUMN_SIZE);
        TextEllipsisColumn<CVm> discoveryTimeColumn = new TextEllipsisColumn<CVm>(discoveryTimeConfig.getValueProvider());
        doAddColumn(discoveryTimeConfig, discoveryTimeColumn, new DateFilterValuesMenuHandler());

        // getServerManagedToPrettyName formats this column's facet values for display.
        CColumnConfiguration<CVm> managedConfig = new CSmartColumnConfigurationImpl<CVm>("vlinkStatus",
                messages.controllersServersTableManaged(), false, columnsConfiguration.size(), SERVER_MANAGED_COLUMN_SIZE);
        TextEllipsisColumn<CVm> managedColumn = new TextEllipsisColumn<CVm>(managedConfig.getValueProvider());
        doAddColumn(managedConfig, managedColumn, new FilterValuesMenuHandler());


        // The resource columns use the tooltip-capable config, so each cell gets both a value
        // provider and a tooltip provider. They stay sortable, and their filter is not shown
        // without the header.
        CColumnConfiguration<CVm> cpuConfig = new CSmartColumnToolTipConfigurationImpl<CVm>("cpuCount",
                messages.controllersServersTableCpu(), false, columnsConfiguration.size(), SERVER_CPU_COLUMN_SIZE);
        cpuConfig.setWidth(SERVER_CPU_COLUMN_SIZE);
        TextColumn<CVm> cpuColumn = new TextEllipsisColumn<CVm>(cpuConfig.getValueProvider(),
                                                                                      cpuConfig.getToolTipProvider());
        cpuConfig.setShouldDisplayFilterWithoutHeader(false);
        cpuConfig.setShouldDisplaySorting(true);
        doAddColumn(cpuConfig, cpuColumn,  getDefaultFilterMenuHandler());


        CColumnConfiguration<CVm> cpuUtilizationConfig = new CSmartColumnToolTipConfigurationImpl<CVm>("cpuUtilizationMedian",
                messages.controllersServersTableCpuUtilization(), false, columnsConfiguration.size(),
                SERVER_CPU_UTILIZATION_COLUMN_SIZE);
        cpuUtilizationConfig.setWidth(SERVER_CPU_UTILIZATION_COLUMN_SIZE);
        TextColumn<CVm> cpuUtilizationColumn = new TextEllipsisColumn<CVm>(cpuUtilizationConfig.getValueProvider(),
                                                                                                cpuUtilizationConfig.getToolTipProvider());
        cpuUtilizationConfig.setShouldDisplayFilterWithoutHeader(false);
        cpuUtilizationConfig.setShouldDisplaySorting(true);
        doAddColumn(cpuUtilizationConfig, cpuUtilizationColumn,
                                      getDefaultFilterMenuHandler());


        CColumnConfiguration<CVm> memConfig = new CSmartColumnToolTipConfigurationImpl<CVm>("memory",
                messages.controllersServersTableMem(), false, columnsConfiguration.size(), SERVER_MEM_COLUMN_SIZE);
        memConfig.setWidth(SERVER_MEM_COLUMN_SIZE);
        TextColumn<CVm> memColumn = new TextEllipsisColumn<CVm>(memConfig.getValueProvider(),
                                                                                     memConfig.getToolTipProvider());
        memConfig.setShouldDisplayFilterWithoutHeader(false);
        memConfig.setShouldDisplaySorting(true);
        doAddColumn(memConfig, memColumn,  getDefaultFilterMenuHandler());


        CColumnConfiguration<CVm> memUtilizationConfig = new CSmartColumnToolTipConfigurationImpl<CVm>("memoryUtilizationMedian",
                messages.controllersServersTableMemUtilization(), false, columnsConfiguration.size(),
                SERVER_MEM_UTILIZATION_COLUMN_SIZE);
        memUtilizationConfig.setWidth(SERVER_MEM_UTILIZATION_COLUMN_SIZE);
        TextColumn<CVm> memUtilizationColumn = new TextEllipsisColumn<CVm>(memUtilizationConfig.getValueProvider(),
                                                                                        memUtilizationConfig.getToolTipProvider());
        memUtilizationConfig.setShouldDisplayFilterWithoutHeader(false);
        memUtilizationConfig.setShouldDisplaySorting(true);
        doAddColumn(memUtilizationConfig, memUtilizationColumn, getDefaultFilterMenuHandler());

        CColumnConfiguration<CVm> storageConfig = new CSmartColumnToolTipConfigurationImpl<CVm>("storage",
                                                                                                                  messages.controllersServersTableStorage(), false, columnsConfiguration.size(),
                                                                                                                  SERVER_STORAGE_COLUMN_SIZE);
        storageConfig.setWidth(SERVER_STORAGE_COLUMN_SIZE);
        TextColumn<CVm> storageColumn = new TextEllipsisColumn<CVm>(storageConfig.getValueProvider(),
                                                                                                 storageConfig.getToolTipProvider());
        storageConfig.setShouldDisplayFilterWithoutHeader(false);
        storageConfig.setShouldDisplaySorting(true);
        doAddColumn(storageConfig, storageColumn,  getDefaultFilterMenuHandler());

        CColumnConfiguration<CVm> storageUtilizationConfig = new CSmartColumnToolTipConfigurationImpl<CVm>("storageUtilization",
                                                                                                                                      messages.controllersServersTableStorageUtilization(), false, columnsConfiguration.size(),
                                                                                                                                      SERVER_STORAGE_UTILIZATION_COLUMN_SIZE);
        storageUtilizationConfig.setWidth(SERVER_STORAGE_UTILIZATION_COLUMN_SIZE);
        // Storage utilization has its own column class, fed by the same kind of value and tooltip
        // providers.
        TextColumn<CVm> storageUtilizationColumn = new StorageUtilizationColumn(storageUtilizationConfig.getValueProvider(),
                                                                                                                     storageUtilizationConfig.getToolTipProvider());
        storageUtilizationConfig.setShouldDisplayFilterWithoutHeader(false);
        storageUtilizationConfig.setShouldDisplaySorting(true);
        doAddColumn(storageUtilizationConfig, storageUtilizationColumn,  getDefaultFilterMenuHandler());

        // The initial sort pushes the name column ascending, matching getDefaultSortColumn and
        // getDefaultSortingOrder.
        vmsTable.getColumnSortList().push(nameColumn);

        // Unlocks updateDynamicColumns now that the fixed columns exist.
        staticColumnsSet = true;
        updateButtonsState();
    }

    /**
     * Removes one tag from one VM. The tag is dropped from the loaded row at once, then
     * updateVmsTags sends the removal for that VM only. Nothing is sent if the VM is not among the
     * loaded rows or has no tags.
     */
    private void deleteTagFromVm(Long vmId, Long tagId) {
        CVm vm = null;
        for (CVm e : list) {
            if (e.getId().equals(vmId)) {
                vm = e;
                break;
            }
        }
        if (null != vm && null != vm.getTags() && !vm.getTags().isEmpty()) {
            Set<Long> tagsToRemove = new HashSet<Long>();
            tagsToRemove.add(tagId);
            CTag toRemove = null;
            for (CTag e : vm.getTags()) {
                if (e.getId().equals(tagId)) {
                    toRemove = e;
                }
            }
            if (null != toRemove) {
                vm.getTags().remove(toRemove);
            }
            updateVmsTags(vm, new HashSet<Long>(), tagsToRemove);
        }

    }

    /**
     * Sends tag additions and removals to the server; the arrays are built from the sets, so an
     * empty set sends nothing of that kind. No call is made when there is neither a selection nor
     * a VM. On success, the tag column is shown, the selection is reset and the page is reloaded.
     */
    private void updateVmsTags(CVm vm, Set<Long> tagsToAdd, Set<Long> tagsToRemove) {
        // a given vm restricts the update to that single server, otherwise the current selection is used
        Long singleId = vm != null ? vm.getId() : null;
        if (isSelected() || vm != null) {
            service.updateVmsTags(getSelectionModelFilter(singleId), tagsToAdd.toArray(new Long[0]), tagsToRemove.toArray(new Long[0]),
                    new DefaultAsyncCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    ensureTagColumnVisible();
                    resetSelectionModelAndReloadTable();
                }
            });
            }
    }

    /**
     * Maps a facet value of the managed column to its display text. "(Blanks)" stands for rows
     * without a value. Any other input must be a VLinkStatus constant name, because valueOf throws
     * IllegalArgumentException otherwise. Constants other than the two handled map to an empty
     * string.
     */
    public String getServerManagedToPrettyName(String facetValue) {
        if ("(Blanks)".equals(facetValue)) {
            return messages.facetServerUnknownManaged();
        }

        switch (VLinkStatus.valueOf(facetValue)) {
            case INSTALLED:
                return messages.facetServerManaged();
            case NOT_INSTALLED:
                return messages.facetServerNotManaged();
            default:
                return "";
        }
    }

    /**
     * Image column for machine type. getValue returns raw img HTML, which the overridden ImageCell
     * writes unchanged inside an image_column div. A null value renders nothing.
     */
    private static class TypeColumn extends HasTooltipImageColumn<CVm> {

        protected Function<CVm, String> typeImageFunction;

        public TypeColumn(Function<CVm, String> function) {
            super(new ImageCell() {
                @Override
                public void render(Cell.Context context, String value, SafeHtmlBuilder sb) {
                    if (value != null) {
                        // The value is already HTML built by getValue, so it is appended as a
                        // constant instead of being treated as an image URL.
                        sb.appendHtmlConstant("<div class=\"image_column" + "\">" + value + "</div>");
                    }
                }
            });
            typeImageFunction = function;
        }

        @Override
        public String getValue(CVm object) {
            String additionalIcons = "";
            return "<div class=\"" + "status_additional_icon_outer" + "\"><img" + " src="
                    + typeImageFunction.apply(object) + " height=\"20\"" + " width=\"20\">"
                    + additionalIcons + "</div>";
        }

        @Override
        public String getTitle(CVm vm) {
            return vm.getColumnValue("machineType");
        }
    }

    /**
     * Status image column, using the same raw-HTML approach as TypeColumn; its tooltip is the
     * row's status value.
     */
    private static class StatusColumn extends HasTooltipImageColumn<CVm> {
        protected VmStatusImageFunction statusImageFunction;
        public StatusColumn(VmStatusImageFunction function) {
            super(new ImageCell() {
                @Override
                public void render(Cell.Context context, String value, SafeHtmlBuilder sb) {
                    if (value != null) {
                        sb.appendHtmlConstant("<div class=\"image_column" + "\">" + value + "</div>");
                    }
                }
            });
            statusImageFunction = function;
        }

        @Override
        public String getValue(CVm object) {
            String additionalIcons = "";
            // The img id carries the escaped VM name; a server named web01 gives
            // serversTab_serversTable_status_web01, so each row's status icon has its own id.
            String id = "serversTab_serversTable_status_" + escapeText(object.getName());
            return "<div class=\"" + "status_additional_icon_outer" + "\"><img id=\"" + id + "\" src="
                    + statusImageFunction.apply(object) + " height=\"20\"" + " width=\"20\">" + additionalIcons + "</div>";
        }

        @Override
        public String getTitle(CVm vm) {
            return vm.getColumnValue("status");
        }
    }

    /**
     * Picks the icon path for a machine type. A null VM, a null type or an unlisted type gives an
     * empty string.
     */
    private static class TypeImageFunction implements Function<CVm, String> {

        @Override
        public String apply(CVm vm) {
            if (vm == null || vm.getMachineType() == null) {
                return "";
            }
            switch (vm.getMachineType()) {
            case AWS:
                return "style/icons/icon_aws.png";
            case AZURE:
                return "style/icons/icon_azure.png";
            case STANDALONE:
                return "style/icons/icon_standalone.png";
            case VM:
                return "style/icons/icon_vmware.png";
            default:
                break;
            }
            return "";
        }

    }

    /**
     * Chooses the status icon by precedence: running installations, then queued ones, then power
     * state, then unmanaged causes, then the status and link state. For example, a suspended VM
     * with an active installation shows the progress icon unless ignoreProgressIndication is true.
     */
    private static class VmStatusImageFunction implements Function<CVm, String> {

        private final boolean ignoreProgressIndication;

        public VmStatusImageFunction(boolean ignoreProgressIndication) {
            this.ignoreProgressIndication = ignoreProgressIndication;
        }

        @Override
        public String apply(CVm vm) {
            if (!ignoreProgressIndication && vm.hasActiveInstallations()) {
                return "style/icons/in_progress.gif";
            } else if (!ignoreProgressIndication && vm.hasQueuedInstallations()) {
                return "style/icons/task.gif";
            } else if (vm.getVmPowerState() != EndpointServerPowerState.ON) {
                if (vm.getVmPowerState() == EndpointServerPowerState.SUSPENDED) {
                    return "style/suspended.png";

                } else {
                    return "style/power.png";
                }

            } else {
                // Unmanaged causes take precedence over status; missing valid credentials is
                // checked before a blocking question.
                List<UnmanageCause> causes = vm.getUnmanagedCauses();
                if (causes != null && !causes.isEmpty()) {
                    if (causes.contains(UnmanageCause.NO_VALID_CREDENTIALS)) {
                        return "style/icons/s_status_invalid_credentials.png";
                    } else if (causes.contains(UnmanageCause.BLOCKED_BY_QUESTION)) {
                        return "style/icons/blocked_by_question.png";
                    }
                }
                if (vm.getStatus() != null) {
                    switch (vm.getStatus()) {
                    case INVALID_CREDENTIALS:
                        return "style/icons/s_status_invalid_credentials.png";
                    case UNACCESSIBLE:
                        return "style/icons/s_status_not_available.png";
                    case OK:
                        // An OK status is refined to a link state icon only when the link is
                        // installed and its state is known; otherwise the plain available icon is
                        // used.
                        if (vm.getVlinkStatus() == VLinkStatus.INSTALLED && vm.getVlinkState() != null) {
                            switch (vm.getVlinkState()) {
                            case CONNECTED:
                                return "style/icons/s_status_connected.png";
                            case NOT_CONNECTED:
                                return "style/icons/s_status_disconnected.png";
                            case CONNECTOR_DOWN:
                                return "style/icons/s_status_connector_down.png";
                            default:
                                break;
                            }
                        }
                        return "style/icons/s_status_available.png";
                    default:
                        break;
                    }
                }
                // A null status, and any status not listed above, falls back to the untested icon.
                return "style/icons/s_status_untested.png";
            }
        }
    }
    /**
     * Placeholder agent with only its tool set, used when no installed record is available.
     */
    public CVAgent getAgent(Tool tool) {
        CVAgent cAgent = new CVAgent();
        cAgent.setTool(tool);
        return cAgent;
    }

    /**
     * Returns the VM's own agent record for that tool from the loaded rows. When the VM is not
     * loaded or lacks the tool, it returns a placeholder from getAgent(tool), so unlike
     * getAgentInstallation it never returns null. vmId must not be null, since equals is called on
     * it.
     */
    public CVAgent getAgent(Long vmId, Tool tool) {
        CVm vm = null;
        for (CVm e : list) {
            if (vmId.equals(e.getId())) {
                vm = e;
                break;
            }
        }
        if (vm == null) {
            return getAgent(tool);
        }
        for (CVAgent e : vm.getvAgents()) {
            if (e.getTool().equals(tool)) {
                return e;
            }
        }
        return getAgent(tool);
    }


    /**
     * Searches only the rows currently visible in the table and stops at the first row with the
     * id. Returns null when that row or the tool is absent.
     */
    public CVAgent getAgentInstallation(Long vmId, Tool tool) {
        for (CVm vm: vmsTable.getVisibleItems()) {
            if (!vm.getId().equals(vmId)) {
                continue;
            }
            for (CVAgent cAgent : vm.getvAgents()) {
                if (cAgent.getTool().equals(tool)) {
                    return cAgent;
                }
            }
            break;
        }

        return null;
    }

    /**
     * Collects every native agent with that name on the matching visible row. A single match is
     * returned directly. With several, they are sorted by CNativeAgent's natural order and the
     * last, highest one is returned; null when there are none.
     */
    public CNativeAgent getNativeAgentInstallation(Long vmId, String tool) {
        final List<CNativeAgent> nativeAgents = new ArrayList<>();
        for (CVm vm: vmsTable.getVisibleItems()) {
            if (!vm.getId().equals(vmId)) {
                continue;
            }
            for (CNativeAgent cAgent : vm.getNativeAgents()) {
                if (cAgent.getName().equals(tool)) {
                    nativeAgents.add(cAgent);
                }
            }
            break;
        }
        if (!nativeAgents.isEmpty()) {
            if (nativeAgents.size() == 1) {
                return nativeAgents.get(0);
            } else {
                Collections.sort(nativeAgents);
                return nativeAgents.get(nativeAgents.size() - 1);
            }
        }
        return null;

    }

    /**
     * The filter must be a MainLayoutController.VmsFilter or null, because it is cast to that type
     * and also kept as vmsFilter.
     */
    public void setDataFilter(Filter<CVm> filter) {
        this.filter = filter;
        this.vmsFilter = (MainLayoutController.VmsFilter) filter;
    }

    public void configureDataFilter(boolean goToFirstPage) {
        applyFilters(goToFirstPage);
    }

    /**
     * Registers the table's bus handlers for resizing, filter counts, error dialogs and refreshes
     * after activity changes.
     */
    @Override
    protected void setupEventBusHandlers(final EventBus bus) {
        bus.addHandler(TableResizeEvent.TYPE, (TableResizeEvent.Handler) event -> {
            // Only resize events for the servers place are handled, compared by exact class, and
            // only once the resize manager exists.
            if (VmsPlace.class.equals(event.getPlace().getClass()) && resizeManager != null) {
                resizeManager.resizeColumns(event.getReductionWidth());
            }
        });

        bus.addHandler(FilterChangedEvent.TYPE, (FilterChangedEvent.Handler) event -> {
            // The filter count badge is updated only for CVm filter changes, and only while this
            // tab is active.
            if (Objects.equal(event.getModel(), CVm.class) && isActiveTab) {
                layout.setAppliedFiltersCount(event.getFilterCount());
            }
        });

        bus.addHandler(VControllerErrorBusEvent.TYPE, (VControllerErrorBusEvent.Handler) event -> {
            ErrorDialog errorDialog;
            // Details are shown only when present; null or empty details use the single-message
            // dialog.
            if (Strings.isNullOrEmpty(event.getDetails())) {
                errorDialog = new ErrorDialog(event.getMessage());
            } else {
                errorDialog = new ErrorDialog(event.getMessage(), event.getDetails());
            }
            errorDialog.center();
        });
        bus.addHandler(RefreshGwtEvent.TYPE, (RefreshGwtEvent.Handler) event -> {
            switch (event.getEventType()) {
            // When an activity is created or terminated, the page is reloaded with initiatedByUser
            // cleared first.
            case ACTIVITY_CREATED:
            case ACTIVITY_TERMINATED:
                initiatedByUser = false;
                getPage();
                break;
            default:
                break;
            }
        });
    }


    public Collection<CVm> getSelectedVms() {
        return getSelectionModel().getSelectedSet();
    }

    /**
     * Clears the selection and fetches the current page again; every successful tag or account
     * change ends with this.
     */
    public void resetSelectionModelAndReloadTable() {
        resetSelection();
        getPage();
    }


    /**
     * Adds this controller's filter to the inherited list. A VmsFilter is added only when its
     * search text is non-empty, and it then also becomes vmsFilter. Any other filter type is
     * always added.
     */
    @Override
    protected List<Filter<CVm>> collectFilters() {
        List<Filter<CVm>> result = super.collectFilters();

        if (filter != null) {
            if (filter instanceof MainLayoutController.VmsFilter) {
                MainLayoutController.VmsFilter temp = (MainLayoutController.VmsFilter) filter;
                if (!Strings.isNullOrEmpty(temp.getFilterString())) {
                    vmsFilter = (MainLayoutController.VmsFilter) filter;
                    result.add(filter);
                }
            } else {
                result.add(filter);
            }
        }
        return result;
    }


    @Override
    public IsWidget getWidget() {
        return layout;
    }

    /**
     * Clears the selection after an agent activity is created, without reloading the page.
     */
    public void processAfterCreateActivity() {
        resetSelection();
    }

    /**
     * Decides whether an agent can take the action. Agents in a package status never can. START is
     * refused for running or alerted agents, and STOP for stopped, errored or initializing ones.
     * Any other action, and a null status for START or STOP, is allowed.
     */
    private boolean canPerformAction(AgentTaskAction action, CVAgent cAgent) {
        if (cAgent.getStatus() != null && cAgent.getStatus().isAsPackage()) {
            return false;
        } else if (AgentTaskAction.START.equals(action)
                && (cAgent.getStatus() != null && cAgent.getStatus().isRunningOrAlerted())) {
            return false;
        } else if (AgentTaskAction.STOP.equals(action) &&
                (EndpointVagentStatus.STOPPED.equals(cAgent.getStatus())
                        || EndpointVagentStatus.ERROR.equals(cAgent.getStatus())
                        || EndpointVagentStatus.INITIALIZING.equals(cAgent.getStatus()))) {
            return false;
        }
        return true;
    }

    private void updateButtonsState() {
        boolean enable = true;

        layout.setServerActionsEnabled(enable);

    }

    /**
     * Popup holding the open server actions menu. It is set when the menu is built and reset to
     * null when a menu command or an account pick closes it.
     */
    PopupPanel panel = null;

    /**
     * Builds the server actions menu after fetching agents from the server, so each open reflects
     * current data. Items come in groups: account assignment, then apply/remove and the start,
     * stop and restart submenus, then refresh, then the manage command, then adding and removing
     * servers. Permissions gate most groups. In limited functionality mode, gated items are shown
     * disabled with no command.
     */
    private void showServerActions(final UIObject relativeTo) {
        service.getNonBranoviaAgents(new DefaultAsyncCallback<List<CVAgent>>() {

            @Override
            public void onSuccess(List<CVAgent> agents) {
                String idPrefix = "serverActions_";
                // The popup auto-hides on outside clicks and is modal.
                panel = new PopupPanel(true, true);
                panel.addStyleName(css.standardPopup());
                // The selection is captured once, when the reply arrives, and passed to every
                // agent command.
                final Set<CVm> selectedVms = getSelectionModel().getSelectedSet();
                // One closing handler is shared by the main menu and all submenus; it hides the
                // popup and forgets it.
                CustomMenuBar.Handler cMenuHandler = () -> {
                    panel.hide();
                    panel = null;
                };
                CustomMenuBar menu = new CustomMenuBar(true, cMenuHandler);
                menu.addStyleName(css.serverActionsTopMenu());
                menu.addStyleName(css.serverActionsMenu());
                menu.setAutoOpen(true);

                VmAccountController vmAccountController = GinInjector.INSTANCE.getVmAccountController();

                // The account types offered depend on the selected servers.
                PushAccountType[] accountTypesForMenu = PushAccountChecker.getAccountTypes(getSelectionModel().getSelectedSet());

                Widget vmAccountMenu = vmAccountController.getVmAccountMenu(accountTypesForMenu);
                MenuItem accountItem = new AssignAccountMenuItem(menu, messages.assignAccount(), vmAccountMenu);
                menu.addItem(accountItem);
                vmAccountController.showClearAccountButton(true);
                vmAccountController.setPickHandler(new VmAccountController.PickHandler() {

                    @Override
                    public void credentialsPicked(CCredentials credentials) {
                        panel.hide();
                        handleCredentialsAssigning(credentials);
                        panel = null;
                    }

                    @Override
                    public void onClearAccount() {
                        panel.hide();
                        handleCredentialsClear();
                        panel = null;

                    }
                });
                MainLayout.setDebugId(accountItem, "serversTab_serversTable_" + idPrefix + accountItem.getText());
                // Assigning an account needs at least one selected server.
                accountItem.setEnabled(getSelectionModel().getSelectedSet() != null && !getSelectionModel().getSelectedSet().isEmpty());

                if (Permissions.canManageAnAgent()) {
                    if (Permissions.canApplyServices()) {
                        if (Permissions.inLimitedFunctionalityMode()) {
                            MenuItem item1 = new MenuItem(messages.serversApplyRemoveCommand(), (Command) null);
                            item1.setEnabled(false);
                            MainLayout.setDebugId(item1, "serversTab_serversTable_" + idPrefix
                                    + item1.getText());
                            menu.addItem(item1);
                        } else {

                            AbstractCommand command = new ApplyRemoveAgentsCommand(applyRemovePanel);
                            MenuItem item1 = new MenuItem(command.getName(), command);
                            item1.setEnabled(command.isEnabled());
                            menu.addItem(item1);
                            // Slashes are removed from the item text when this debug id is built.
                            MainLayout.setDebugId(item1, "serversTab_serversTable_" + idPrefix
                                    + item1.getText().replace("/", ""));
                        }
                    }
                    if (Permissions.canStartAndStopServices()) {
                        // A null submenu means no agent qualifies, so a disabled plain item is
                        // shown instead; stop and restart follow the same rule.
                        MenuBar subMenu = getAgentMenuItems(AgentTaskAction.START, cMenuHandler, selectedVms, agents);
                        if (subMenu == null || Permissions.inLimitedFunctionalityMode()) {
                            MenuItem item1 = new MenuItem(messages.serversStartCommand(), (Command) null);
                            item1.setEnabled(false);
                            MainLayout.setDebugId(item1, "serversTab_serversTable_" + idPrefix
                                    + item1.getText());
                            menu.addItem(item1);
                        } else {
                            MenuItem subMenuItem = new MenuItem(messages.serversStartCommand(), subMenu);
                            menu.addItem(subMenuItem);
                            MainLayout.setDebugId(subMenuItem, "serversTab_serversTable_" + idPrefix
                                    + messages.serversStartCommand());
                        }
                        subMenu = getAgentMenuItems(AgentTaskAction.STOP, cMenuHandler, selectedVms, agents);
                        if (subMenu == null || Permissions.inLimitedFunctionalityMode()) {
                            MenuItem item1 = new MenuItem(messages.serversStopCommand(), (Command) null);
                            item1.setEnabled(false);
                            MainLayout.setDebugId(item1, "serversTab_serversTable_" + idPrefix
                                    + item1.getText());
                            menu.addItem(item1);
                        } else {
                            MenuItem subMenuItem = new MenuItem(messages.serversStopCommand(), subMenu);
                            menu.addItem(subMenuItem);
                            MainLayout.setDebugId(subMenuItem, "serversTab_serversTable_" + idPrefix
                                    + messages.serversStopCommand());
                        }
                        subMenu = getAgentMenuItems(AgentTaskAction.RESTART, cMenuHandler, selectedVms, agents);
                        if (subMenu == null || Permissions.inLimitedFunctionalityMode()) {
                            MenuItem item1 = new MenuItem(messages.serversRestartCommand(), (Command) null);
                            item1.setEnabled(false);
                            MainLayout.setDebugId(item1, "serversTab_serversTable_" + idPrefix
                                    + item1.getText());
                            menu.addItem(item1);
                        } else {
                            MenuItem subMenuItem = new MenuItem(messages.serversRestartCommand(), subMenu);
                            menu.addItem(subMenuItem);
                            MainLayout.setDebugId(subMenuItem, "serversTab_serversTable_" + idPrefix
                                    + messages.serversRestartCommand());
                        }
                        menu.addSeparator();
                    }
                }
                // Refresh is offered whatever the permissions, enabled as the command decides.
                AbstractCommand command = new RefreshServerCommand();
                MenuItem item1 = new MenuItem(command.getName(), command);
                item1.setEnabled(command.isEnabled());
                MainLayout.setDebugId(item1, "serversTab_serversTable_" + idPrefix + item1.getText());
                menu.addItem(item1);
                if (Permissions.canManageBranovia() && Permissions.canApplyServices()) {
                    menu.addSeparator();
                    if (Permissions.inLimitedFunctionalityMode()) {
                        item1 = new MenuItem(messages.serversManageBranoviaOnServerCommand(), (Command) null);
                        item1.setEnabled(false);
                        MainLayout.setDebugId(item1, "serversTab_serversTable_" + idPrefix
                                + item1.getText());
                        menu.addItem(item1);
                    } else {

                        AbstractCommand manageBranoviaCommand = new ManageBranoviaOnServerCommand(manageBranoviaOnServerPanel);
                        MenuItem manageBranoviaItem = new MenuItem(manageBranoviaCommand.getName(), manageBranoviaCommand);
                        manageBranoviaItem.setEnabled(manageBranoviaCommand.isEnabled());
                        menu.addItem(manageBranoviaItem);
                        MainLayout.setDebugId(manageBranoviaItem, "serversTab_serversTable_" + idPrefix
                                + manageBranoviaItem.getText());
                    }
                }
                // separator between control and manage actions
                if (Permissions.canManageServers()) {
                    menu.addSeparator();
                    command = GinInjector.INSTANCE.getAddStandaloneServerCommand();
                    item1 = new MenuItem(command.getName(), command);
                    item1.setEnabled(command.isEnabled());
                    MainLayout.setDebugId(item1, "serversTab_serversTable_" + idPrefix + item1.getText());
                    menu.addItem(item1);
                    command = new RemoveServerCommand();
                    item1 = new MenuItem(command.getName(), command);
                    item1.setEnabled(command.isEnabled());
                    MainLayout.setDebugId(item1, "serversTab_serversTable_" + idPrefix + item1.getText());
                    menu.addItem(item1);
                }
                // The menu is shown next to the widget passed in.
                panel.setWidget(menu);
                panel.showRelativeTo(relativeTo);
            }
        });
    }

    /**
     * Assigns the picked credentials, by id, to the whole selection, then resets the selection and
     * reloads.
     */
    private void handleCredentialsAssigning(CCredentials credentials) {
        service.supplyCredentialsForAssignAccountCommand(getSelectionModelFilter(null), credentials.getId(),
                new DefaultAsyncCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        resetSelectionModelAndReloadTable();
                    }
                });
    }

    /**
     * Clears credentials on every selected server, then resets the selection and reloads.
     */
    private void handleCredentialsClear() {
        service.clearCredentials(getSelectionModelFilter(null), new DefaultAsyncCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                resetSelectionModelAndReloadTable();
            }
        });
    }

    /**
     * Builds one submenu item per relevant agent, with separators between items, or returns null
     * when there are none. Each item shows the agent icon and escaped full name and runs a command
     * for that agent's tool on the selection. For stop and restart, an agent that is not stoppable
     * is always disabled; otherwise the command decides.
     */
    private MenuBar getAgentMenuItems(final AgentTaskAction action, CustomMenuBar.Handler cMenuHandler, final Set<CVm> selectedvms,
            List<CVAgent> agents) {

        List<CVAgent> actualAgents = collectRelativeAgents(action, agents);

        if (!actualAgents.isEmpty()) {
            MenuBar menu = new CustomMenuBar(true, cMenuHandler);
            menu.addStyleName(css.serverActionsMenu());
            int index = 0;
            for (final CVAgent cAgent : actualAgents) {
                if (index != 0) {
                    menu.addSeparator();
                }
                AbstractCommand command = createAgentCommand(action, cAgent.getTool(), selectedvms);
                SafeHtmlBuilder builder = new SafeHtmlBuilder();
                // The icon id combines the lower-case action with the escaped tool name and
                // version; stopping tool foo version 1.2 gives
                // serversTab_serversTable_serverActions_stop_foo_1.2.
                builder.appendHtmlConstant("<span class=\"icon icon20\"><img width=\"20\" height=\"20\" alt=\"icon\" src=\""
                        + ImagesRegistry.getAgentIcon(cAgent.getTool()) + "\" id=\"serversTab_serversTable_serverActions_"
                        + action.name().toLowerCase() + "_" + escapeText(cAgent.getTool().getName()) + "_"
                        + escapeText(cAgent.getTool().getVersion()) + "\"/> ");
                builder.appendEscaped(cAgent.getFullName());
                builder.appendHtmlConstant("</span>");
                MenuItem item = new MenuItem(builder.toSafeHtml(), command);
                // Only STOP and RESTART look at isStoppable; START items depend on the command
                // alone.
                if (action.equals(AgentTaskAction.STOP) || action.equals(AgentTaskAction.RESTART) ) {
                    if (cAgent.isStoppable()) {
                        item.setEnabled(command.isEnabled());
                    } else {
                        item.setEnabled(false);
                    }
                } else {
                    item.setEnabled(command.isEnabled());
                }
                menu.addItem(item);
                index++;
            }
            return menu;
        } else {
            return null;
        }
    }


	/**
	 * With all pages selected, the rows on other pages cannot be inspected. Relevant agents are
	 * taken from the status facets of the dynamic agent columns instead. Otherwise the non-Branovia
	 * agents of the selected VMs are used, each once, filtered by canPerformAction.
	 */
	private List<CVAgent> collectRelativeAgents(final AgentTaskAction action, List<CVAgent> agents) {
        List<CVAgent> actualCVagents = new ArrayList<>();
        if(checkoxValueUpdater.isSelectAllPages()){
            List<String> relevantAgentForAction = new ArrayList<>();
            if(AgentTaskAction.STOP.equals(action)) {
                relevantAgentForAction.addAll(getAllRunningAgents());
            } else if (AgentTaskAction.START.equals(action)) {
                relevantAgentForAction.addAll(getAllStoppedAgents());
            } else if (AgentTaskAction.RESTART.equals(action)) {
                relevantAgentForAction.addAll(getAllAvailableAgentsForRestart());
            }
            actualCVagents.addAll(getAgentsFromRelevantAgents(agents, relevantAgentForAction));
        } else {
            Collection<CVm> vms = getSelectedVms();
            for (CVm vm : vms) {

                if (vm.getvAgents() != null) {
                    for (CVAgent cAgent : vm.getvAgents()) {
                        // Agents shared by several selected VMs are offered once, judged by
                        // equals.
                        if (!actualCVagents.contains(cAgent)) {
                            if(!cAgent.isBranovia() && canPerformAction(action, cAgent)) {
                                actualCVagents.add(cAgent);
                            }
                        }
                    }
                }
            }
        }
		return actualCVagents;
    }

	/**
	 * Keeps each agent whose name,version text occurs, ignoring case, inside any relevant column
	 * key; tool name Foo with version 1.2 matches a key containing foo,1.2. Each agent is added at
	 * most once, and the order of the agents list is kept.
	 */
	private List<CVAgent> getAgentsFromRelevantAgents(List<CVAgent> agents, List<String> relevantAgentForAction) {
	    List<CVAgent> selectedAgents = new ArrayList<>();
	    for (CVAgent currentCVAgent : agents) {
	        Tool tool = currentCVAgent.getTool();
	        String currentAgentNameAndVersion = tool.getName() + "," + tool.getVersion();
	        for (String agentName : relevantAgentForAction) {
	            if(agentName.toLowerCase().contains(currentAgentNameAndVersion.toLowerCase())) {
	                if(!selectedAgents.contains(currentCVAgent)) {
	                    selectedAgents.add(currentCVAgent);
	                }
	            }
	        }
	    }
	    return selectedAgents;
	}

	/**
	 * Returns the keys of dynamic agent columns that have a facet whose upper-cased label contains
	 * one of the given labels; keys containing vlink are skipped. A key is added once per matching
	 * facet and label pair, so it can repeat, and getAgentsFromRelevantAgents deduplicates the
	 * agents it picks.
	 */
	private List<String> getAllFor(List<String> lables) {
	    List<String> erlevantAgentName = new ArrayList<>();
	    for (Map.Entry<String, ArrayList<Facet>> currentEntry : dynamicAgentColumnsFacets.entrySet()) {
	        if(!isColumnNameContainsVlink(currentEntry.getKey())) {
	            ArrayList<Facet> facets = currentEntry.getValue();
	            for (Facet facet : facets) {
	                for (String lable : lables) {
	                    // The labels passed in are upper case, so upper-casing the facet label
	                    // makes the match case-insensitive.
	                    if(facet.getLabel().toUpperCase().contains(lable)) {
	                        erlevantAgentName.add(currentEntry.getKey());
	                    }
	                }
	            }
	        }
	    }
	    return erlevantAgentName;
	}

    /**
     * Start is offered for agents whose columns show errored or stopped rows, stop for running
     * ones, and restart for running, errored, alerted or stopped ones.
     */
    private List<String> getAllStoppedAgents() {
        return getAllFor(Arrays.asList("ERROR" , "STOPPED"));
    }

    private List<String> getAllRunningAgents() {
        return getAllFor(Collections.singletonList("RUNNING"));
    }

    private List<String> getAllAvailableAgentsForRestart() {
        return getAllFor(Arrays.asList("RUNNING" , "ERROR" , "ALERTED" , "STOPPED"));
    }

    private boolean isColumnNameContainsVlink(String columnName) {
        return columnName.contains("vlink");
	}

    /**
     * Wraps one activity command for the single tool, applied to the whole selection because the
     * filter id is null. After creation, the selection is cleared through
     * processAfterCreateActivity.
     */
    private AbstractCommand createAgentCommand(AgentTaskAction action, Tool tool, Set<CVm> selectedvms) {
        List<CActivityCommand> commands = new ArrayList<>();
        Set<Tool> tools = new HashSet<>(Collections.singletonList(tool));
        JSONQueryFilter queryFilter = getSelectionModelFilter(null);
        if (!tools.isEmpty()) {
            commands.add(new CActivityCommand(action, tools, null, queryFilter));
        }
        return new CreateActivityCommand(commands.toArray(new CActivityCommand[0]), selectedvms) {
            @Override
            protected void doAfterActivityCreation() {
                processAfterCreateActivity();
            }
        };
    }

    /**
     * Opens the tags menu for the selection. A refresh shows the tag column and reloads; saving
     * passes no VM, so the changes apply to the whole selection.
     */
    private void handleTagButtonClick(Widget tagsButton) {
        // The selection is copied into a Set of HasTags, the type openTagsMenu takes.
        Set<HasTags> actualSelectedSet = new HashSet<HasTags>(getSelectionModel().getSelectedSet());
        GinInjector.INSTANCE.getTagsController().openTagsMenu(actualSelectedSet, tagsButton,
                new TagsController.EntityChangeHandler() {

            @Override
            public void refreshEntities() {
                ensureTagColumnVisible();
                getPage();
            }

            @Override
            public void save(Set<Long> tagsToAdd, Set<Long> tagsToRemove) {
                updateVmsTags(null, tagsToAdd, tagsToRemove);
            }
        });

    }

    /**
     * Same lookup as getCVmById but with a boxed id; returns null when the row is not loaded.
     */
    private CVm getVmById(Long id) {
        for (CVm vm : list) {
            if (vm.getId().equals(id)) {
                return vm;
            }
        }
        return null;
    }

    /**
     * Opens the settings popup for one loaded server. It returns silently when the id is null or
     * the row is not in the list, and otherwise fetches the agent list before building the panel.
     */
    public void showVmSettings(Long vmId) {
        if (vmId == null) {
            return;
        }
        final CVm vm = getVmById(vmId);
        if (vm == null) {
            return;
        }

        service.getNonBranoviaAgents(new DefaultAsyncCallback<List<CVAgent>>() {

            @Override
            public void onSuccess(List<CVAgent> result) {

                // form list of agents for vm
                List<CVAgent> userAgents = getVAgentsForVmsByAction(Collections.singletonList(vm), null, result);

                if (userAgents != null ) {
                    List<CVAgent> cloned = new ArrayList<>();
                    for (CVAgent agent : userAgents) {
                        // Each offered agent is duplicated. When the VM already has that tool, the
                        // VM's status, installation id, package id and package name are set on the
                        // duplicate, so the panel shows the current install state.
                        CVAgent duplicate = agent.duplicate();
                        if ( vm.getvAgents() != null ) {
                            for (CVAgent vmAgent : vm.getvAgents()) {
                                if (agent.getTool().equals(vmAgent.getTool())) {
                                    duplicate.setStatus(vmAgent.getStatus());
                                    duplicate.setInstallationId(vmAgent.getInstallationId());
                                    duplicate.setPackageId(vmAgent.getPackageId());
                                    duplicate.setPackageName(vmAgent.getPackageName());
                                }
                            }
                        }
                        cloned.add(duplicate);
                    }

                    final PopupPanel popup = new TitledPopupPanel(vm.getName());

                    // Closing the popup in any way clears the settings controller's pending file
                    // view requests.
                    popup.addCloseHandler(event -> GinInjector.INSTANCE.getServerSettingsController().cleanViewFilesRequests());

                    ServerSettingsPanel serverSettings = new ServerSettingsPanel();
                    serverSettings.fillData(vm, cloned);
                    serverSettings.setHandler(new ServerSettingsPanel.Handler() {
                    	@Override
                        public void onCancel() {
                            popup.hide();
                        }

                    	@Override
                        public void onApply(final AgentTaskAction action, final Multimap<Long, Tool> agentsToVm,
                                final Map<Tool, Long> agentPackages) {
                            // An empty agent choice applies nothing and leaves the popup open.
                            if (!agentsToVm.isEmpty()) {
                                Set<Tool> toolSet = getAgents(agentsToVm);

                                final ConflictedTools conflictedTools = conflictedToolsUtils.isConflictToolsBySelectedVmsExist(toolSet, Collections.singletonList(vm));

                                // Conflicting tools keep the popup open and show an error.
                                // Otherwise the popup closes, and one activity for the chosen
                                // tools and package ids runs for this VM only.
                                if (conflictedTools.isExist()) {
                                    new ErrorDialog(conflictedTools.getOutputMessage()).center();
                                } else {
                                    popup.hide();
                                    JSONQueryFilter queryFilter = getSelectionModelFilter(vm.getId());

                                    CActivityCommand[] commands = {
                                            new CActivityCommand(action, toolSet, agentPackages, queryFilter)
                                    };
                                    Command command = new CreateActivityCommand(commands, Lists.newArrayList(vm)) {
                                        @Override
                                        protected void doAfterActivityCreation() {
                                            processAfterCreateActivity();
                                        }
                                    };

                                    // The command runs through scheduleFinally, at the end of the
                                    // current event handling, rather than directly inside this
                                    // handler.
                                    Scheduler.get().scheduleFinally(command);
                                }
                            }
                        }

                        // Merges the tools of every VM entry into one set, so a tool chosen for
                        // several ids appears once.
                        private Set<Tool> getAgents(Multimap<Long, Tool> agentsToVm) {
                            final Collection<Tool> agentsCollection = agentsToVm.values();
                            final Set<Tool> agents = new HashSet<>(agentsCollection);
                            return agents;
                        }
                    });
                    popup.setWidget(serverSettings);
                    // Centering is deferred until control returns to the browser event loop, so
                    // the popup is positioned after its content is attached.
                    Scheduler.get().scheduleDeferred(() -> popup.center());
                }
            }
        });
    }

	/**
	 * Name column rendered as a link; clicking a name opens that server's settings popup.
	 */
	private class VmNameColumn extends LinkedColumn<CVm> {

        public VmNameColumn(Function<CVm, String> function) {
            super(function);
        }


        @Override
        protected void onLinkClick(Long vmId) {
            showVmSettings(vmId);
        }

        @Override
        protected String getId(CVm object) {
            return String.valueOf(object.getId());
        }



        /**
         * Builds the cell HTML by hand. The title, the id passed to mouseUpLink, the anchor id and
         * the text are all escaped with escapeText; the id is the VM's numeric id as a string.
         */
        @Override
        public final SafeHtml getValue(CVm object) {
            SafeHtmlBuilder sb = new SafeHtmlBuilder();

            sb.appendHtmlConstant("<div class=\"" + "cut_long_strings" + " " + "column_link" + "\"" + " title=\""
                    + escapeText(getTitle(object)) + "\"" + " onmouseup=" + "\"javascript:mouseUpLink('" + escapeText(getId(object)) + "', this)\">"
                    + "<a id=\"serversTab_serversTable_name_" + escapeText(object.getName()) + "\">"
                    + escapeText(apply(object)) + "</a></div>");
            return sb.toSafeHtml();

        }
    }

    /**
     * Converts any value with String.valueOf and then HTML-escapes it, so null becomes the text
     * null and a<b becomes a&lt;b.
     */
    private static String escapeText(Object value) {
        return SafeHtmlUtils.htmlEscape(String.valueOf(value));
    }

    /**
     * Uses the tag column key from createColumns; the two must stay identical.
     */
    protected void ensureTagColumnVisible() {
        changeColumnVisibility("source,tagName", true);
    }

    public Collection<CVAgent> getDriftAgentInstallations(Long id) {
        if (vmData.getPolicyDrifts() != null) {
            return vmData.getPolicyDrifts().get(id);
        }
        return null;
    }

    /**
     * Fetches the current page only while the servers tab is active, first resetting the recovery
     * refresh schedule. A reply is ignored unless the tab is still active and the reply is
     * relevant. The agent task list then reloads, new agent columns are added, and only after that
     * are the rows rendered.
     */
    @Override
    public void getPage() {
        if (isActiveTab) {
            scheduleNewRequestTime(RECOVER_REFRESH_SCHEDULER_IN_MILIS);
            PageQuery<CVm> pageQuery = getPageQuery();
            service.getVmsData(pageQuery, new DefaultAsyncCallback<ServerPageResult<CVm>>() {
                @Override
                public void onSuccess(ServerPageResult<CVm> result) {
                    if (isActiveTabAndRelevantResponse(result)){
                        GinInjector.INSTANCE.getAgentTaskTableController().loadListFromServer();
                        updateDynamicColumns(result);
                        updateContent(result);
                    }
                }
            });
        }
    }

    /**
     * Base class defaults: sort by name ascending, matching the sort pushed in createColumns.
     */
    @Override
    protected String getDefaultSortColumn() {
        return "name";
    }

    @Override
    protected String getDefaultSortingOrder() {
        return "ASCENDING";
    }

    public boolean isAllPagesSelected() {
        return checkoxValueUpdater.isSelectAllPages();
    }

    public boolean isAllVmsWithConnector() {
        return allServersWithConnector;
    }

    public Map<String, ArrayList<Facet>> getDynamicAgentColumnFacets() {
        return dynamicAgentColumnsFacets;
    }

    public void setSaveFilterName(String filterName) {
        layout.setSaveFilterName(filterName);
    }

    @Override
    protected SelectionModelLayout getLayout() {
        return layout;
    }

    /**
     * Returns the current search text, or null when no VmsFilter has been set.
     */
    public String getSearchTextFilter() {
        String serchTextFilter = null;
        if (vmsFilter != null) {
            serchTextFilter = vmsFilter.getFilterString();
        }
        return serchTextFilter;
    }

    public GwtServiceAsync getService() {
        return service;
    }

    /**
     * Adds the free-text search as an $or clause over the search columns. For "web", the clause
     * holds one object per column, such as {"name": {"$like_nocase": "web"}}. Null or empty text
     * adds nothing, and put replaces any $or key already in the query.
     */
    @Override
    protected void appendFilterTo(JSONObject columnFilterJsonQuery) {
        // Read through the injector, which under the singleton binding returns this same
        // controller.
        String serchTextFilter = GinInjector.INSTANCE.getVmsTableController().getSearchTextFilter();
        if(!Strings.isNullOrEmpty(serchTextFilter)) {
            columnFilterJsonQuery.put("$or", getSearchTextFilter(serchTextFilter));
        }
    }

    /**
     * Fills the array in the order of SERACH_TEXT_FILTER_COLUMS, one object per column, each with
     * the same text.
     */
    private JSONValue getSearchTextFilter(String filterString) {
        JSONArray searchFilterArray = new JSONArray();
        for(int i = 0 ; i < SERACH_TEXT_FILTER_COLUMS.length; i++) {
            JSONObject searchValue = new JSONObject();
            JSONObject columnSearchValue = new JSONObject();
            columnSearchValue.put("$like_nocase", new JSONString(filterString));
            searchValue.put(SERACH_TEXT_FILTER_COLUMS[i], columnSearchValue);
            searchFilterArray.set(i, searchValue);
        }
        return searchFilterArray;
    }

    /**
     * Attaches the active smart group's query as the only sub-filter; nothing is set when there is
     * no smart group query.
     */
    @Override
    protected void addSubQueries(JSONQueryFilter jsonQueryFilter) {
        if (smartFilterQuery != null) {
            jsonQueryFilter.setJsonSubFilters(Collections.singletonList(smartFilterQuery.getQueryFilter()));
        }
    }

    public boolean isPartialVmsWithConnector() {
        return partialServersWithConnector;
    }

    public void setFirstPage() {
        getPager().firstPage();
    }

    /**
     * Confirmation handler for removing one tag from one server: yes deletes the tag, and no only
     * hides the dialog.
     */
    private class DecisionDialogHandler implements DecisionDialog.Handler {

        private final Long vmId;
        private final Long tagId;
        private final DecisionDialog decisionDialog;

        public DecisionDialogHandler(Long vmId, Long tagId, DecisionDialog decisionDialog) {
            this.vmId = vmId;
            this.tagId = tagId;
            this.decisionDialog = decisionDialog;
        }


        @Override
        public void onYes() {
            deleteTagFromVm(vmId, tagId);
        }


        @Override
        public void onNo() {
            decisionDialog.hide();
        }
    }

}

/*
 * Drives the settings tab for one virtual machine: a table of agents where each row shows the
 * agent, a selectable management package, a status icon and action links. configure loads a
 * machine and its agents, and onModelChanged supplies the package catalogue; both rebuild the
 * per-tool option lists, and a selection change enables the apply button only when getChangeSet
 * holds a valid set of new packages. Start, stop, remove and restore links become single-machine
 * requests passed to the ServerSettingsHandler given to setHandler. Viewing files and downloading
 * the connector data package are asynchronous: a request is sent, a pending flag or map entry is
 * kept, and RefreshGwtEvent notifications poll the status or start the download until the work
 * ends.
 */
package com.branovia.vmanage.server.client.modules.servers.settings;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.gwt.cell.client.AbstractSafeHtmlCell;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.SafeHtmlCell;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.dom.client.AnchorElement;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.ImageElement;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.text.shared.SafeHtmlRenderer;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.IdentityColumn;
import com.google.gwt.user.cellview.client.StylefreeCellTable;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.FormPanel;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.Hidden;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.view.client.ListDataProvider;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.model.shared.EndpointVagentStatus;
import com.branovia.model.shared.FilesStatus;
import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.model.shared.RefreshEventType;
import com.branovia.vmanage.server.client.commons.BrowserEventUtils;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.controllers.DefaultAsyncCallback;
import com.branovia.vmanage.server.client.controllers.Permissions;
import com.branovia.vmanage.server.client.controllers.PushAccountChecker;
import com.branovia.vmanage.server.client.events.RefreshGwtEvent;
import com.branovia.vmanage.server.client.model.CAgentService;
import com.branovia.vmanage.server.client.model.CFiles;
import com.branovia.vmanage.server.client.model.CModel;
import com.branovia.vmanage.server.client.model.CVAgent;
import com.branovia.vmanage.server.client.model.CVm;
import com.branovia.vmanage.server.client.model.commons.ImagesRegistry;
import com.branovia.vmanage.server.client.modules.servers.settings.ServerSettingsComposite.Handler;
import com.branovia.vmanage.server.client.repository.ManagementPackagesRepository;
import com.branovia.vmanage.server.client.repository.ManagementPackagesRepository.ManagementPackagesModel;
import com.branovia.vmanage.server.client.repository.ModelChangeListener;
import com.branovia.vmanage.server.client.service.GwtServiceAsync;
import com.branovia.vmanage.server.client.widgets.AppSelectionCell;
import com.branovia.vmanage.server.client.widgets.ErrorDialog;
import com.branovia.vmanage.server.shared.CFileDownloadUtils;
import com.branovia.vmanage.server.shared.Tool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

@Singleton
public class ServerSettingsController implements ModelChangeListener<ManagementPackagesModel> {
    /**
     * Prefix of the DOM id given to each agent icon, followed by the tool's name and version.
     */
    private static final String TOOL_ID_PREFIX = "serversTab_serverSettingsPopup_settingsTab_toolIcon_";
    private static ManagerMessages messages = GinInjector.INSTANCE.getMessages();
    private GwtServiceAsync service;
    private ServerSettingsComposite layout;
    private CellTable<CVAgent> agentTable;
    private ListDataProvider<CVAgent> dataProvider;
    private List<CVAgent> agentModel;
    private CVm vm;
    private boolean viewFilesSupported;
    /**
     * Package display names offered per tool, in case-insensitive name order; handed to the
     * package selection cell as its options.
     */
    private ArrayListMultimap<Tool, String> agentPackagesMap = ArrayListMultimap.create();
    /**
     * Package id each row had when the lookups were last rebuilt; getChangeSet compares against it
     * so only changed packages are reported.
     */
    private Map<Tool, Long> agentPackagesInitial = new HashMap<Tool, Long>();
    /**
     * Package id by the key from getKey, so a name picked in the selection cell can be mapped back
     * to its id for that tool.
     */
    private Map<String, Long> agentPackageIds = new HashMap<String, Long>();
    private ServerSettingsPanel serverSettingsPanel;
    private ServerSettingsHandler handler;
    /**
     * Tools whose files were requested but are not ready yet, each with the row agent to open once
     * they are; a key here also makes that row render a loading placeholder.
     */
    private Map<Tool, CVAgent> viewFilesRequests = new HashMap<Tool, CVAgent>();
    /**
     * True while the connector's own log files are awaited. It starts true, so AGENT_FILES
     * refreshes poll the status until configure or cleanViewFilesRequests resets it.
     */
    private boolean isConnectorLogFilesRequested = true;
    private AppSelectionCell appSelectionCell;
    private ManagementPackagesModel model;
    /**
     * True between asking for the connector data package and the event that completes or fails it;
     * the second event handler ignores every event while this is false.
     */
    private boolean isConnectorDataRequested = false;

    /**
     * Builds the table and its columns, binds the data provider and registers for package model
     * changes. createColumns must run before any updatePackages call because it creates
     * appSelectionCell, which updatePackages fills.
     */
    @Inject
    public ServerSettingsController(final GwtServiceAsync service, final EventBus eventBus,
            ManagementPackagesRepository managementPackagesRepository) {
        this.agentTable = new StylefreeCellTable<CVAgent>();
        layout = new ServerSettingsComposite(agentTable);
        this.service = service;
        setupEventBusHandlers(eventBus);
        createColumns();

        dataProvider = new ListDataProvider<CVAgent>();
        // Connect the table to the data provider.
        dataProvider.addDataDisplay(agentTable);
        // The provider's live list; changes made to agentModel are what the table shows.
        agentModel = dataProvider.getList();

        managementPackagesRepository.addListener(this);

        layout.setHandler(new Handler() {

            @Override
            public void onViewLogsClick() {
                // A null agent asks for the connector's own log files rather than an agent's.
                doViewFiles(null);
            }

            @Override
            public void onDownloadBranoviaLogPackageClick() {
                // The request proceeds only once PushAccountChecker accepts the current machine;
                // the loading state and flag are then set so the refresh handlers can finish the
                // download.
                new PushAccountChecker() {

                    @Override
                    protected void proceed() {
                        service.queryConnectorDataPackage(ServerSettingsController.this.vm.getId(),
                                new DefaultAsyncCallback<>());
                        setDownloadConnectorLogsLoadingState(true);
                        isConnectorDataRequested = true;
                    }

                }.checkPushAccount(ServerSettingsController.this.vm);

            }

        });
    }

    private void setViewBranoviaLogsLoadingState(boolean loading) {
        layout.setConnectorLogsLoadingState(loading);
    }

    private void setDownloadConnectorLogsLoadingState(boolean loading) {
        layout.setDownloadBranoviaLogPackageLoadingState(loading);
    }

    protected void setupEventBusHandlers(EventBus eventBus) {
        // Polls files status on each AGENT_FILES refresh, but only while some view-files request
        // is pending, so idle refreshes make no server call.
        eventBus.addHandler(RefreshGwtEvent.TYPE, new RefreshGwtEvent.Handler() {
            @Override
            public void onRefresh(RefreshGwtEvent event) {
                if (RefreshEventType.AGENT_FILES.equals(event.getEventType())) {
                    if (!viewFilesRequests.isEmpty() || isConnectorLogFilesRequested) {
                        loadFilesStatus();
                    }
                }
            }
        });
        // Follows a connector data package request through its events. CONNECTOR_DATA_PACKAGE
        // starts the download but leaves the flag set; the failure, completed and not-exists
        // events each end the loading state and clear the flag.
        eventBus.addHandler(RefreshGwtEvent.TYPE, new RefreshGwtEvent.Handler() {
            @Override
            public void onRefresh(RefreshGwtEvent event) {
                if (isConnectorDataRequested) {
                    if (RefreshEventType.CONNECTOR_DATA_PACKAGE.equals(event.getEventType())) {
                        // The package is ready on the server; trigger the browser download through a hidden form.
                        final FormPanel formPanel = new FormPanel();
                        RootPanel.get().add(formPanel);
                        formPanel.setMethod("post");
                        formPanel.setAction("services/cFileDownload");
                        AbsolutePanel fieldsPanel = new AbsolutePanel();
                        // Hidden fields name the machine, the package file path derived from its
                        // id, and two true flags marking connector data and a compressed file.
                        fieldsPanel.add(new Hidden("vm_id", String.valueOf(vm.getId())));
                        fieldsPanel.add(new Hidden("file_path", CFileDownloadUtils.connectorDataFileName(vm.getId())));
                        fieldsPanel.add(new Hidden("connector_data", String.valueOf(true)));
                        fieldsPanel.add(new Hidden("compressed_file", String.valueOf(true)));
                        formPanel.add(fieldsPanel);
                        formPanel.submit();
                    } else if (RefreshEventType.GET_FILE_FAILURE.equals(event.getEventType())) {
                        throwErrorPopup(messages.filesFromMachineFailure());

                        getOrDownloadFinished();
                    } else if (RefreshEventType.CFILE_DOWNLOAD_COMPLETED.equals(event.getEventType())) {

                        getOrDownloadFinished();

                    } else if (RefreshEventType.CFILE_DOWNLOAD_NOT_EXISTS.equals(event.getEventType())) {
                        throwErrorPopup(messages.fileDownloadFailed());

                        getOrDownloadFinished();
                    }
                }
            }
        });
    }

    private void throwErrorPopup(String msg) {
        ErrorDialog errorPopup = new ErrorDialog(msg);
        errorPopup.center();
        errorPopup.show();
    }

    /**
     * Ends a connector data package request: clears the button's loading state and the flag, so
     * later events of these types are ignored.
     */
    private void getOrDownloadFinished() {
        setDownloadConnectorLogsLoadingState(false);
        isConnectorDataRequested = false;
    }

    public IsWidget getWidget() {
        return layout;
    }

    /**
     * Loads a machine and its agents into the table and resets per-machine state. Apply stays
     * disabled until a package selection enables it, and an empty agent list shows the no-agents
     * message instead of the table. updatePackages reads the package model, so onModelChanged must
     * have delivered one first.
     */
    public void configure(CVm vm, List<CVAgent> agents, ServerSettingsPanel serverSettingsPanel) {
        this.serverSettingsPanel = serverSettingsPanel;

        this.vm = vm;
        viewFilesSupported = CModel.isViewFilesSupported(vm);
        // Pending file requests from a previously shown machine are dropped so their placeholders
        // and status polling do not carry over.
        cleanViewFilesRequests();

        serverSettingsPanel.setApplyButtonEnabled(false);

        agentModel.clear();
        agentModel.addAll(agents);
        if (agents.isEmpty()) {
            layout.hideTableAndShowMessage(messages.serverSettingsNoAgentFitServers());
        } else {
            layout.hideMessageAndShowTable();
        }

        updatePackages();

        setDownloadConnectorLogsLoadingState(false);
        setViewBranoviaLogsLoadingState(false);

        layout.configure(vm);

        agentTable.redraw();
    }

    /**
     * Rebuilds the three package lookups from the current rows and the package model, then gives
     * the selection cell its new options. A row without a package id gets no baseline, so any
     * package later chosen for it counts as a change.
     */
    private void updatePackages() {
        agentPackagesInitial.clear();
        agentPackagesMap.clear();
        agentPackageIds.clear();
        for (CVAgent cAgent : agentModel) {

            List<CAgentService> packages = getAgentPackagesToSelect(cAgent.getTool());
            if (cAgent.getPackageId() != null) {
                agentPackagesInitial.put(cAgent.getTool(), cAgent.getPackageId());
            }
            // Sorted case-insensitively by full name, so for example beta comes before Gamma;
            // ArrayListMultimap keeps that insertion order per tool.
            Collections.sort(packages, new Comparator<CAgentService>() {
                @Override
                public int compare(CAgentService o1, CAgentService o2) {
                    return o1.getFullName().toLowerCase().compareTo(o2.getFullName().toLowerCase());
                }
            });
            for (CAgentService p : packages) {
                agentPackagesMap.put(p.getAgent().getTool(), p.getFullName());
                // When two packages of one tool share a full name, the id of the later one in sort
                // order replaces the earlier.
                agentPackageIds.put(getKey(p.getAgent(), p.getFullName()), p.getId());
            }
        }
        appSelectionCell.setOptions(agentPackagesMap);
    }

    /**
     * Asks the server for the agents' files status and for the connector log status; the two
     * callbacks run independently and each updates only its own pending state.
     */
    private void loadFilesStatus() {
        service.getFilesStatus(vm.getId(), new DefaultAsyncCallback<Map<Tool, FilesStatus>>() {

            @Override
            public void onSuccess(Map<Tool, FilesStatus> result) {
                // Tools without a pending request are skipped. LOADED opens that agent's files,
                // clears every pending request and stops the loop; LOADING keeps waiting; any
                // other status drops that tool's request. With A loading and B failed, A stays
                // pending and B is removed.
                for (Entry<Tool, FilesStatus> entry : result.entrySet()) {
                    Tool tool = entry.getKey();
                    CVAgent cAgent = viewFilesRequests.get(tool);
                    if (cAgent == null) {
                        continue;
                    }
                    FilesStatus status = entry.getValue();
                    if (FilesStatus.LOADED.equals(status)) {
                        viewFilesRequests.clear();
                        doViewFiles(cAgent);
                        break;
                    } else if (!FilesStatus.LOADING.equals(status)) {
                        viewFilesRequests.remove(tool);
                    }
                }

                // Redraw so rows swap between the loading placeholder and the View files link.
                agentTable.redraw();
            }
        });

        service.getLogFilesStatus(vm.getId(), new DefaultAsyncCallback<FilesStatus>() {

            @Override
            public void onSuccess(FilesStatus result) {
                // Same rule for the connector's own logs: LOADED opens them, LOADING keeps
                // waiting, anything else stops waiting.
                if (isConnectorLogFilesRequested) {
                    if (FilesStatus.LOADED.equals(result)) {
                        isConnectorLogFilesRequested = false;
                        doViewFiles(null);
                    } else if (!FilesStatus.LOADING.equals(result)) {
                        isConnectorLogFilesRequested = false;
                    }
                }

                // The view-logs button's spinner mirrors the flag as it stands after this update.
                setViewBranoviaLogsLoadingState(isConnectorLogFilesRequested);
            }
        });

    }

    /**
     * Adds four columns: agent name with vendor icon, package selection, deployed status and
     * action links. The status cell reads vm and the actions cell calls handler, so rendering and
     * clicks expect configure and setHandler to have run.
     */
    private void createColumns() {
        Column<CVAgent, SafeHtml> agentColumn = new Column<CVAgent, SafeHtml>(new SafeHtmlCell()) {
            @Override
            public SafeHtml getValue(CVAgent agent) {
                SafeHtmlBuilder sb = new SafeHtmlBuilder();
                // The icon URL and the tool's name and version go in as raw HTML; only the agent's
                // full name is escaped.
                sb.appendHtmlConstant("<span class=\"icon icon20\"><img src=\""
                        + ImagesRegistry.getAgentVendor20Icon(agent) + "\" alt=\"icon\" height=\"20\" width=\"20\" id=\""
                        + TOOL_ID_PREFIX + agent.getTool().getName() + "_" + agent.getTool().getVersion() + "\">");
                sb.appendEscaped(agent.getFullName());
                sb.appendHtmlConstant("</span>");
                return sb.toSafeHtml();
            }
        };
        agentTable.addColumn(agentColumn, messages.serversAgentTableAgentColumn());


        // The selection cell stores each row's package choice in its CVAgent and recomputes on
        // every change whether apply may be enabled.
        appSelectionCell = new AppSelectionCell("package_selection") {

            @Override
            protected void updateTable() {
                agentTable.redraw();
            }

            // Updates the row only when the choice differs from the package deployed on the
            // machine, or is empty. With A deployed, choosing B whose id is 12 sets the row to B
            // and 12 and may enable apply; choosing A again changes nothing and disables apply. A
            // name with no known id clears the row's package.
            @Override
            protected void onSelectionChanged(Tool tool, String serviceName) {
                CVAgent cvAgent = getAgentById(tool);
                String deployedServiceName = getPackageNameFromVm(tool);
                boolean enabled = false;
                if (!deployedServiceName.equals(serviceName) || serviceName.isEmpty()) {
                    Long packageId = agentPackageIds.get(getKey(cvAgent, serviceName));
                    if (cvAgent != null) {
                        cvAgent.setPackageId(packageId);

                        if (packageId != null) {
                            cvAgent.setPackageName(serviceName);
                            enabled = true;
                        } else {
                            cvAgent.setPackageName(null);
                        }
                    }
                }

                Set<String> toolNames = new HashSet<String>();
                // Both checks share toolNames and run only when enabled is already true; the first
                // collects the changed tools' names, the second adds names of agents already on
                // the machine, and any repeated name disables apply.
                enabled = enabled && isValidByAction(toolNames) && isValidWithAlreadyDeployed(toolNames);
                serverSettingsPanel.setApplyButtonEnabled(enabled);
            }

            // Returns false as soon as two tools in the pending change set share a name. The
            // change set is read from the controller obtained through the injector.
            private boolean isValidByAction(Set<String> toolNames) {
                boolean valid = true;
                Collection<Tool> tools =
                        GinInjector.INSTANCE.getServerSettingsController().getChangeSet().agentsToVm.values();
                for (Tool tool : tools) {
                    valid = toolNames.add(tool.getName());
                    if (!valid) {
                        break;
                    }
                }
                return valid;
            }

            // Returns false when an agent already on the machine has a name already in toolNames,
            // whether it came from the change set or from an earlier deployed agent.
            private boolean isValidWithAlreadyDeployed(Set<String> toolNames) {

                boolean valid = true;

                List<CVAgent> cvAgents = vm.getvAgents();
                for (CVAgent agent : cvAgents) {
                    valid = toolNames.add(agent.getName());
                    if (!valid) {
                        break;
                    }
                }
                return valid;
            }

            @Override
            protected void onSelectionDeleted(Tool tool) {
                // Deleting a selection is handled as a change to an empty name, which the change
                // handler always treats as different from the deployed package.
                onSelectionChanged(tool, "");
            }
        };
        Column<CVAgent, String> packageColumn = new Column<CVAgent, String>(appSelectionCell) {
            @Override
            public String getValue(CVAgent agent) {
                // Rows without a package id show an empty selection.
                return agent.getPackageId() == null ? "" : agent.getPackageName();
            }
        };

        agentTable.setColumnWidth(packageColumn, 250, Unit.PX);
        agentTable.addColumn(packageColumn, messages.serversAgentTableServiceColumn());

        // The icon comes from the matching agent deployed on the machine, while the text comes
        // from the row's own status; with no deployed match or no icon, the cell is empty.
        Column<CVAgent, SafeHtml> statusColumn = new Column<CVAgent, SafeHtml>(new SafeHtmlCell()) {
            @Override
            public SafeHtml getValue(CVAgent agent) {
                SafeHtmlBuilder sb = new SafeHtmlBuilder();

                String img = null;
                for (CVAgent ag : vm.getvAgents()) {
                    if (ag.getTool().equals(agent.getTool())) {
                        img = getStatusImage(ag);
                        break;
                    }
                }

                if (img != null) {
                    sb.appendHtmlConstant("<span class=\"icon icon20\">");
                    sb.appendHtmlConstant("<img src=\"" + img + "\" height=\"20\" width=\"20\"/>");

                    String statusText = null;

                    if (agent.getStatus() != null) {
                        if (agent.getStatus().isRunning()) {
                            statusText = messages.serverSettingsAgentRunning();
                        } else if (agent.getStatus().isAlerted()) {
                            statusText = messages.serverSettingsAgentAlerted();
                        } else if (agent.getStatus().isStoppedOrError()) {
                            statusText = messages.serverSettingsAgentStopped();
                        } else if (agent.getStatus().isAsPackage()) {
                            statusText = messages.serverSettingsAgentAsPackage();
                        }
                    }
                    sb.appendEscaped(Strings.nullToEmpty(statusText));

                    sb.appendHtmlConstant("</span>");
                }

                return sb.toSafeHtml();
            }
        };
        statusColumn.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
        agentTable.addColumn(statusColumn, messages.serversAgentTableStatusColumn());
        agentTable.setColumnWidth(statusColumn, 30, Unit.PX);

        // The identity column hands the whole row agent to ActionsCell, which renders the links
        // and dispatches clicks on them.
        IdentityColumn<CVAgent> actionsColumn = new IdentityColumn<CVAgent>(new ActionsCell(new ActionsColumnRenderer()));
        agentTable.addColumn(actionsColumn);
        actionsColumn.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
        agentTable.setColumnWidth(actionsColumn, 200, Unit.PX);
    }

    /**
     * Installation state takes precedence over run status: an active installation shows the
     * progress icon even for a running agent, then a queued one, then the status icons. Null means
     * no icon.
     */
    private String getStatusImage(CVAgent agent) {
        String result = null;
        if (agent.hasActiveInstallation()) {
            result = "style/icons/in_progress.gif";
        } else if (agent.hasQueuedInstallation()) {
            result = "style/icons/task.gif";
        } else if (agent.getStatus() != null) {
            if (agent.getStatus().isRunning()) {
                result = "style/icons30/play.png";
            } else if (agent.getStatus().isAlerted()) {
                result = "style/icons30/alerted_agent.png";
            } else if (agent.getStatus().isStoppedOrError()) {
                result = "style/icons30/stop.png";
            } else if (agent.getStatus().isAsPackage()) {
                result = "style/icons30/status_as_package.png";
            }
        }
        return result;
    }

    /**
     * Copies the model's collection so updatePackages can sort it without reordering the model's
     * own collection.
     */
    private List<CAgentService> getAgentPackagesToSelect(Tool tool) {
        List<CAgentService> result = new ArrayList<CAgentService>();
        Collection<CAgentService> allPacks = getAgentPackages(tool);
        result.addAll(allPacks);
        return result;
    }

    /**
     * Requests a start for this one agent on the current machine. A chosen package id is sent
     * along; with none, an agent whose status is null or NONE gets an error dialog and no request,
     * while any other agent is started with an empty package map.
     */
    private void startAgent(CVAgent agent) {
        Multimap<Long, Tool> agentsToVm = HashMultimap.create();
        agentsToVm.put(vm.getId(), agent.getTool());
        Map<Tool, Long> agentPackages = new HashMap<Tool, Long>();
        if (agent.getPackageId() != null) {
            agentPackages.put(agent.getTool(), agent.getPackageId());
        } else if (agent.getStatus() == null || EndpointVagentStatus.NONE.equals(agent.getStatus())) {
            new ErrorDialog(messages.serversNoAgentServiceError()).center();
            return;
        }
        handler.start(agentsToVm, agentPackages);
    }

    private void stopAgent(CVAgent agent) {

        Multimap<Long, Tool> agentsToVm = HashMultimap.create();
        agentsToVm.put(vm.getId(), agent.getTool());

        handler.stop(agentsToVm);
    }

    private void removeAgent(CVAgent agent) {

        Multimap<Long, Tool> agentsToVm = HashMultimap.create();
        agentsToVm.put(vm.getId(), agent.getTool());

        handler.remove(agentsToVm);
    }

    private void takeoverAgent(CVAgent agent) {

        Multimap<Long, Tool> agentsToVm = HashMultimap.create();
        agentsToVm.put(vm.getId(), agent.getTool());

        handler.takeover(agentsToVm);
    }

    /**
     * Agents with no status get no files; others go through the push account check before the
     * request.
     */
    private void viewFiles(final CVAgent agent) {
        if (agent.getStatus() != null) {
            new PushAccountChecker() {

                @Override
                protected void proceed() {
                    doViewFiles(agent);
                }

            }.checkPushAccount(vm);
        }
    }

    /**
     * Receives the actions built here; each multimap pairs the current machine id with the
     * affected tool.
     */
    public static interface ServerSettingsHandler {
        void start(Multimap<Long, Tool> agentsToVm, Map<Tool, Long> agentPackages);

        void stop(Multimap<Long, Tool> agentsToVm);

        void remove(Multimap<Long, Tool> agentsToVm);

        void takeover(Multimap<Long, Tool> agentsToVm);

        void onCancel();
    }

    /**
     * Collects rows whose package id is set and differs from the baseline in agentPackagesInitial.
     * With baseline 5 and selection 7 the tool is added with 7; selection 5 or no selection adds
     * nothing. Every entry uses the current machine id.
     */
    public Changeset getChangeSet() {
        Multimap<Long, Tool> agentsToVm = HashMultimap.create();
        Map<Tool, Long> agentPackages = new HashMap<Tool, Long>();

        for (CVAgent agent : agentModel) {
            if (agent.getPackageId() != null && !Objects.equal(agentPackagesInitial.get(agent.getTool()), agent
                    .getPackageId())) {
                agentsToVm.put(vm.getId(), agent.getTool());
                agentPackages.put(agent.getTool(), agent.getPackageId());
            }
        }
        Changeset changeset = new Changeset();
        changeset.agentsToVm = agentsToVm;
        changeset.agentPackages = agentPackages;
        return changeset;
    }

    public class Changeset {
        public Multimap<Long, Tool> agentsToVm;
        public Map<Tool, Long> agentPackages;
    }

    /**
     * Joins the tool id and package name with a four-colon separator, so the same package name
     * under two tools yields two keys.
     */
    private String getKey(CVAgent agent, String pckg) {
        return Tool.toId(agent.getTool()) + "::::" + pckg;
    }

    /**
     * Linear search over the table rows; null when no row has that tool.
     */
    private CVAgent getAgentById(Tool tool) {
        for (CVAgent e : agentModel) {
            if (e.getTool().equals(tool)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Cell for the actions column that listens for click and keydown and maps the event target to
     * an action on the row's agent.
     */
    private class ActionsCell extends AbstractSafeHtmlCell<CVAgent> {
        public ActionsCell(SafeHtmlRenderer<CVAgent> renderer) {
            super(renderer, "click", "keydown");
        }

        @Override
        public void onBrowserEvent(Cell.Context context, Element parent, CVAgent agent, NativeEvent event,
                ValueUpdater<CVAgent> valueUpdater) {
            super.onBrowserEvent(context, parent, agent, event, valueUpdater);

            // Anchors are matched by substrings of their id, tested in the order start, stop,
            // remove, takeover, view_files; the first match wins. A disabled Stop link still
            // receives clicks, so isStoppable is checked again here.
            if (BrowserEventUtils.getInstance().isEventClickedElement(event)) {

                Element el = Element.as(event.getEventTarget());
                if ("a".equalsIgnoreCase(el.getTagName())) {
                    AnchorElement e = AnchorElement.as(el);
                    if (e.getId().contains("start")) {
                        startAgent(agent);
                    } else if (e.getId().contains("stop")) {
                        if (agent.isStoppable()) {
                            stopAgent(agent);
                        }
                    } else if (e.getId().contains("remove")) {
                        removeAgent(agent);
                    } else if (e.getId().contains("takeover")) {
                        takeoverAgent(agent);
                    } else if (e.getId().contains("view_files")) {
                        viewFiles(agent);
                    }
                } else if ("img".equalsIgnoreCase(el.getTagName())) {
                    ImageElement e = ImageElement.as(el);
                    if (e.getSrc().contains("start")) {
                        startAgent(agent);
                    } else if (e.getSrc().contains("stop")) {
                        stopAgent(agent);
                    } else if (e.getSrc().contains("remove")) {
                        removeAgent(agent);
                    } else if (e.getSrc().contains("view_files")) {
                        viewFiles(agent);
                    }
                }

            }
        }

        @Override
        protected void render(Cell.Context context, SafeHtml data, SafeHtmlBuilder sb) {
            // A null rendered value produces no output.
            if (data != null) {
                sb.append(data);
            }
        }

    }

    /**
     * Fetches cached files for an agent, or the connector's own logs when cAgent is null. A null
     * result means they are not on the server yet: a fetch is queued and the request recorded as
     * pending, so the next AGENT_FILES refresh polls status and calls this method again once
     * loaded. Otherwise the files are shown at once.
     */
    private void doViewFiles(final CVAgent cAgent) {
        final Tool tool = cAgent != null ? cAgent.getTool() : null;
        final Long packageId = cAgent != null ? cAgent.getPackageId() : null;

        service.getFiles(vm.getId(), tool, packageId, new DefaultAsyncCallback<CFiles>() {
            @Override
            public void onSuccess(CFiles result) {
                if (result == null) {
                    GinInjector.INSTANCE.getService().queryFiles(vm.getId(), tool, packageId, new DefaultAsyncCallback<>());
                    if (tool != null) {
                        viewFilesRequests.put(tool, cAgent);
                        agentTable.redraw();
                    } else {
                        isConnectorLogFilesRequested = true;
                        setViewBranoviaLogsLoadingState(true);
                    }
                } else {
                    GinInjector.INSTANCE.getServerFilesController().showFiles(vm, cAgent, result);
                }
            }
        });
    }

    /**
     * Builds one row's links from its status and the user's permissions; a row with no status gets
     * an empty container. Ids are agent_start_, agent_stop_, view_files_, agent_takeover_ or
     * agent_remove_ followed by the tool id, which is what ActionsCell dispatches on.
     */
    private class ActionsColumnRenderer implements SafeHtmlRenderer<CVAgent> {

        @Override
        public SafeHtml render(CVAgent cAgent) {
            SafeHtmlBuilder sb = new SafeHtmlBuilder();
            sb.appendHtmlConstant("<div class=\"n_table_links\">");
            if (cAgent.getStatus() != null) {
                if (!cAgent.getStatus().isAsPackage() && Permissions.canStartAndStopServices()) {
                    // Running or alerted agents get Stop, marked disabled with a tooltip when not
                    // stoppable; STOPPED or ERROR agents get Start; any other status gets neither.
                    if (cAgent.getStatus() != null && cAgent.getStatus().isRunningOrAlerted()) {
                        final StringBuilder stopButtonHtml = new StringBuilder();
                        stopButtonHtml.append("<a id=\"agent_stop_").append(Tool.toId(cAgent.getTool())).append("\"");
                        if (!cAgent.isStoppable()) {
                            stopButtonHtml.append(" class='disabled' ");
                            stopButtonHtml.append(" title='").append(messages.unstoppableAgent()).append("' ");
                        }
                        stopButtonHtml.append(">Stop</a>");
                        sb.appendHtmlConstant(stopButtonHtml.toString());
                    } else if (EndpointVagentStatus.STOPPED.equals(cAgent.getStatus())
                            || EndpointVagentStatus.ERROR.equals(cAgent.getStatus())) {
                        sb.appendHtmlConstant("<a id=\"agent_start_" + Tool.toId(cAgent.getTool()) + "\">Start</a>");
                    }
                }
                if (!cAgent.getStatus().isAsPackage() && viewFilesSupported && Permissions.canAccessLog()) {
                    sb.appendHtmlConstant("<span class=\"sep\">|</span>");
                    // While the tool has a pending files request, a loading placeholder replaces
                    // the View files link.
                    if (areFilesLoading(cAgent.getTool())) {
                        sb.appendHtmlConstant("<span class=\"icon icon20\"><img src=\"style/icons/loading.gif\" alt=\"icon\" height=\"20\" width=\"20\">");
                        sb.appendEscaped("Loading...");
                        sb.appendHtmlConstant("</span>");
                    } else {

                        sb.appendHtmlConstant("<a id=\"view_files_" + Tool.toId(cAgent.getTool()) + "\">View files</a>");
                    }
                }
                // Agents kept as a package get Restore in place of the start, stop and file links.
                if (cAgent.getStatus().isAsPackage() && Permissions.canApplyServices()) {
                    sb.appendHtmlConstant("<a id=\"agent_takeover_" + Tool.toId(cAgent.getTool()) + "\">Restore</a>");
                }

                if (!EndpointVagentStatus.NONE.equals(cAgent.getStatus()) && Permissions.canApplyServices()) {
                    sb.appendHtmlConstant("<span class=\"sep\">|</span>");
                    sb.appendHtmlConstant("<a id=\"agent_remove_" + Tool.toId(cAgent.getTool()) + "\">Remove</a>");
                }
            }
            sb.appendHtmlConstant("</div>");
            return sb.toSafeHtml();
        }

        @Override
        public void render(CVAgent object, SafeHtmlBuilder builder) {
            // Delegates to the single-argument render.
            builder.append(render(object));
        }
    }

    private boolean areFilesLoading(Tool tool) {
        return viewFilesRequests.containsKey(tool);
    }

    public void setHandler(ServerSettingsHandler serverSettingsHandler) {
        this.handler = serverSettingsHandler;
    }

    /**
     * Forgets every pending file request, per tool and for the connector logs, which also stops
     * status polling on AGENT_FILES events.
     */
    public void cleanViewFilesRequests() {
        viewFilesRequests.clear();
        isConnectorLogFilesRequested = false;
    }

    /**
     * Reads the latest package model; model stays null until onModelChanged first runs.
     */
    private Collection<CAgentService> getAgentPackages(Tool tool) {
        return model.getMap().get(tool);
    }

    @Override
    public void onModelChanged(ManagementPackagesModel model, RefreshEventDetails refreshEventDetails) {
        this.model = model;
        updatePackages();
        agentTable.redraw();
    }

    /**
     * Returns the package name of the machine's deployed agent with that tool, or an empty string
     * when none has it.
     */
    private String getPackageNameFromVm(Tool selectedTool) {
        String packageName = "";
        for (CVAgent currentCvAgent : vm.getvAgents()) {
            if (currentCvAgent.getTool().equals(selectedTool)) {
                packageName = currentCvAgent.getPackageName();
                break;
            }
        }

        return packageName;
    }
}

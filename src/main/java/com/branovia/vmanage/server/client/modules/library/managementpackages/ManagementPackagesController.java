/*
 * Drives the library tab's paged table of management packages. It listens to the packages
 * repository, keeps a per-tool index of the packages, and fills the table either with the flat
 * package list or, when the layout asks for grouping, with one expandable group row per agent
 * group name holding that group's packages. onModelChanged stores the new list and calls
 * doUpdateTableContent, which builds the rows, restores each group's expanded flag from the
 * previous build, sorts group rows by name and passes them to updateContent. createColumns defines
 * the columns; the actions column is added only for users who can manage an agent, and its icon
 * ids tell browserEventHandler which action was clicked and, on group rows, which package. The
 * latest system settings, delivered by a second listener, decide whether installed packages may be
 * deleted and whether edits use config files.
 */
package com.branovia.vmanage.server.client.modules.library.managementpackages;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.gwt.cell.client.FieldUpdater;
import com.google.gwt.cell.client.SafeHtmlCell;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.cellview.client.ColumnSortEvent;
import com.google.gwt.user.cellview.client.IdentityColumn;
import com.google.gwt.user.cellview.client.TextColumn;
import com.google.gwt.user.client.ui.FormPanel;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.model.shared.ClientTable;
import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.model.shared.SystemSettings;
import com.branovia.vmanage.server.client.commons.BrowserEventUtils;
import com.branovia.vmanage.server.client.commons.DateTimeUtils;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagementToolCellTableBuilder;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.commons.widgets.button.DropDownMenu;
import com.branovia.vmanage.server.client.commons.widgets.cell.actions.ActionsCell;
import com.branovia.vmanage.server.client.commons.widgets.cell.actions.ActionsColumnRenderer;
import com.branovia.vmanage.server.client.controllers.ConfigurableTableController;
import com.branovia.vmanage.server.client.controllers.DefaultAsyncCallback;
import com.branovia.vmanage.server.client.controllers.Permissions;
import com.branovia.vmanage.server.client.controllers.SaveAsHTMLCommand;
import com.branovia.vmanage.server.client.model.CAgentService;
import com.branovia.vmanage.server.client.model.CColumnConfigurationImpl;
import com.branovia.vmanage.server.client.model.DeleteElementException;
import com.branovia.vmanage.server.client.model.InclusionColumnConfigurationImpl;
import com.branovia.vmanage.server.client.model.TextEllipsisColumn;
import com.branovia.vmanage.server.client.modules.library.commands.CreateAgentConfigCommand;
import com.branovia.vmanage.server.client.modules.library.commands.EditAgentConfigCommand;
import com.branovia.vmanage.server.client.modules.library.commands.UploadDiscoveryScriptCommand;
import com.branovia.vmanage.server.client.modules.library.packagemanagement.InstalledVmsColumn;
import com.branovia.vmanage.server.client.modules.policy.branovia.PackageNameColumn;
import com.branovia.vmanage.server.client.modules.settings.ActivatableController;
import com.branovia.vmanage.server.client.repository.ManagementPackagesRepository;
import com.branovia.vmanage.server.client.repository.ModelChangeListener;
import com.branovia.vmanage.server.client.service.GwtServiceAsync;
import com.branovia.vmanage.server.client.widgets.DecisionDialog;
import com.branovia.vmanage.server.client.widgets.ErrorDialog;
import com.branovia.vmanage.server.client.widgets.MainLayout;
import com.branovia.vmanage.server.shared.Tool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * One shared instance; the constructor registers it as a repository listener, so each model change
 * reaches this table.
 */
@Singleton
public class ManagementPackagesController extends ConfigurableTableController<CAgentService>
        implements ModelChangeListener<ManagementPackagesRepository.ManagementPackagesModel>, ActivatableController {

    /**
     * Rows per page, applied to the table in the constructor.
     */
    private static final int PAGE_SIZE = 7;

    /**
     * These three prefixes open the DOM id of each action icon. browserEventHandler tells the
     * clicked action apart by which prefix the target id starts with, so none of them may be a
     * prefix of another.
     */
    private static final String EDIT_ACTION_CELL_ID_PREFIX = "edit_management_service_";
    private static final String COPY_ACTION_CELL_ID_PREFIX = "copy_management_service_";
    private static final String DELETE_ACTION_CELL_ID_PREFIX = "delete_management_service_";
    /**
     * Prefix for the debug ids of the discovery-file menu items, completed with
     * "uploadDiscoveryFile" or "downloadDiscoveryFile".
     */
    private static final String MANAGEMENT_PACKAGES_TABLE_MENU =
            "libraryTab_ManagementPackagesTable_menu_";

    /**
     * Relative URL requested by a GET form submit when the download menu item is clicked.
     */
    private static final String SUGGESTED_DISCOVERY_FILE_DOWNLOAD_URL =
            "services/suggestedDiscoveryFileDownload";

    /**
     * Group rows from the most recent grouped build, keyed by group name. copyServices reads their
     * expanded flags, so a rebuild keeps groups open or closed as the user left them. The map is
     * replaced only while grouping is on.
     */
    private HashMap<String, CGroupService> serviceMap = new HashMap<String, CGroupService>();
    /**
     * Flat package list last delivered by the repository; every rebuild of the rows starts from
     * it.
     */
    private List<CAgentService> initialDataList = new ArrayList<CAgentService>();
    private ManagerMessages messages = GinInjector.INSTANCE.getMessages();

    /**
     * Widths passed to the column configurations in createColumns. The installed-VMs width is also
     * set directly on the table in pixels.
     */
    private static final int AGENT_COLUMN_SIZE = 200;
    private static final int NAME_COLUMN_SIZE = 200;
    private static final int VERSION_COLUMN_SIZE = 50;
    private static final int CREATE_DATE_COLUMN_SIZE = 200;
    private static final int UPDATE_DATE_COLUMN_SIZE = 200;
    private static final int CREATE_BY_COLUMN_SIZE = 100;
    private static final int INSTALLED_VMS_COLUMN_SIZE = 150;
    private static final int COMMENTS_COLUMN_SIZE = 200;
    private static final int ACTIONS_COLUMN_SIZE = 150;


    private ManagementPackagesLayout layout;
    private GwtServiceAsync service;

    /**
     * Latest settings from the system settings repository. It stays null until that listener first
     * fires, which editLinkDown checks for.
     */
    private SystemSettings systemSettings;

    @Inject
    public ManagementPackagesController(final ManagementPackagesLayout layout,
            final ManagementPackagesTable table, final EventBus eventBus,
            final GwtServiceAsync service, ManagementPackagesRepository managementPackagesRepository) {
        super(table, eventBus, ClientTable.LIBRARY_TABLE, CAgentService.class, service);
        this.service = service;
        this.layout = layout;
        // The page size and table builder are set before the layout receives the table and its
        // pager.
        table.setPageSize(PAGE_SIZE);
        layout.setTable(table, getPager());
        table.setTableBuilder(new ManagementToolCellTableBuilder<CAgentService>(table));
        setLayoutHandler(layout);
        // After this call, onModelChanged can run at any time and rebuild the rows from the
        // repository's list.
        managementPackagesRepository.addListener(this);
        // The sort handler works on the superclass's display list returned by getList().
        table.addColumnSortHandler(new ColumnSortEvent.ListHandler<CAgentService>(getList()));
        GinInjector.INSTANCE.getSystemSettingsRepository().addListener(
                new ModelChangeListener<SystemSettings>() {
                    @Override
                    public void onModelChanged(SystemSettings model,
                            RefreshEventDetails refreshEventDetails) {
                        // Only the reference is kept and the table is not refreshed. New values
                        // take effect at the next edit or delete click.
                        systemSettings = model;
                    }
                });
    }

    private void setLayoutHandler(final ManagementPackagesLayout layout) {
        // One handler serves all the layout's toolbar actions, and each action delegates to a
        // command or to this controller.
        layout.init(new ManagementPackagesLayout.Handler() {

            @Override
            public void onDiscoveryFileClick(Widget discoveryFileButton) {
                // The menu is rebuilt on each click, anchored to the clicked button, with one
                // upload item and one download item.
                final DropDownMenu menu = new DropDownMenu(discoveryFileButton);
                final Label uploadAction = new Label();
                uploadAction.setText(messages.uploadDiscoveryFileLabel());
                menu.addMenuItem(uploadAction, getDiscoveryUploadClickHandler(menu));
                MainLayout.setDebugId(uploadAction, MANAGEMENT_PACKAGES_TABLE_MENU
                        + "uploadDiscoveryFile");
                final Label downlodAction = new Label();
                downlodAction.setText(messages.downloadSuggestedDiscoveryFileLabel());
                menu.addMenuItem(downlodAction, getDiscoveryDownloadClickHandler(menu));
                MainLayout.setDebugId(downlodAction, MANAGEMENT_PACKAGES_TABLE_MENU
                        + "downloadDiscoveryFile");
                menu.show();
            }

            private ClickHandler getDiscoveryDownloadClickHandler(final DropDownMenu menu) {
                return new ClickHandler() {
                    @Override
                    public void onClick(ClickEvent clickEvent) {
                        // The form is attached to the root panel and submitted with GET, so the
                        // browser itself requests the download URL rather than going through an
                        // RPC call.
                        FormPanel formPanel = new FormPanel();
                        RootPanel.get().add(formPanel);
                        formPanel.setMethod("get");
                        formPanel.setAction(SUGGESTED_DISCOVERY_FILE_DOWNLOAD_URL);
                        formPanel.submit();
                        menu.hide();
                    }
                };
            }

            private ClickHandler getDiscoveryUploadClickHandler(final DropDownMenu menu) {
                return new ClickHandler() {
                    @Override
                    public void onClick(ClickEvent clickEvent) {
                        // Non-admin users only see the menu close; the upload command is scheduled
                        // for admins alone. scheduleFinally runs it after the current event
                        // handling finishes.
                        if (Permissions.isAdminUser()) {
                            Scheduler.get().scheduleFinally(new UploadDiscoveryScriptCommand());
                        }
                        menu.hide();
                    }
                };
            }

            @Override
            public void onTableSettingsClick() {
                new TableSettingsHandler().openSettingsPopup();
            }

            @Override
            public void onGroupServices() {
                // Called when the grouping toggle changes. Rows are rebuilt from initialDataList
                // with or without groups, and no server request is made.
                doUpdateTableContent();
            }

            @Override
            public void onExportClick() {
                // Exports the packages collected by getAgentServicesList, using the current column
                // configuration, under the library tab title.
                Scheduler.get().scheduleFinally(new SaveAsHTMLCommand<CAgentService>(getAgentServicesList(),
                        columnsConfiguration, messages.widgetsLibraryTab()));
            }

            @Override
            public void onAddClick() {
                Scheduler.get().scheduleFinally(new CreateAgentConfigCommand());
            }

        });
    }

    /**
     * Flattens group rows back into packages. Only children of CGroupService entries in
     * initialList are collected, in group order. Other entries are skipped, so a list without
     * group entries yields an empty export.
     */
    private List<CAgentService> getAgentServicesList() {
        List<CAgentService> agentServices = new ArrayList<CAgentService>();
        for (CAgentService agentService : initialList) {
            if (agentService instanceof CGroupService) {
                CGroupService groupService = (CGroupService) agentService;
                agentServices.addAll(groupService.getChildren());
            }
        }
        return agentServices;
    }

    @Override
    public IsWidget getWidget() {
        return layout;
    }

    /**
     * Columns are added in order, and each configuration receives columnsConfiguration.size() as
     * its position: the first gets 0, the next 1, and so on. Reordering the blocks below therefore
     * changes the positions.
     */
    @Override
    protected void createColumns() {

        CColumnConfigurationImpl<CAgentService> packageColumnConfig =
                new CColumnConfigurationImpl<CAgentService>("agent",
                        messages.controllersLibraryTableManagementTool(), true,
                        columnsConfiguration.size(), AGENT_COLUMN_SIZE, AGENT_COLUMN_SIZE);
        // Unlike the later columns, the agent column is marked neither auto-expandable nor
        // changeable.
        packageColumnConfig.setAutoExpandable(false);
        packageColumnConfig.setChangeable(false);

        // Returns the agent's full name as the column's text value, or "" when the row or the name
        // is null.
        Function<CAgentService, String> valueProvider = new Function<CAgentService, String>() {
            @Override
            public String apply(CAgentService agentService) {
                String result = null;
                if (agentService != null) {
                    result = agentService.getAgent().getFullName();
                }
                return Strings.nullToEmpty(result);
            }
        };

        // IdentityColumn hands the whole row to ServiceGroupCell, which is also given the layout.
        IdentityColumn<CAgentService> groupColumn =
                new IdentityColumn<CAgentService>(new ServiceGroupCell<CAgentService>(layout));

        groupColumn.setFieldUpdater(new FieldUpdater<CAgentService, CAgentService>() {
            @Override
            public void update(int index, CAgentService object, CAgentService value) {
                // Only group rows toggle; on a package row this update changes nothing. Flipping
                // the flag and redrawing shows or hides the group's children without rebuilding
                // the rows.
                if (object instanceof CGroupService && object.isGroupRow()) {
                    CGroupService groupRule = (CGroupService) object;
                    groupRule.setExpanded(!groupRule.isExpanded());
                    baseTable.redraw();
                }
            }
        });
        packageColumnConfig.setValueProvider(valueProvider);
        doAddNonSortableAndFilterableColumn(packageColumnConfig, groupColumn);

        CColumnConfigurationImpl<CAgentService>
                packageNameColumnConfig =
                new CColumnConfigurationImpl<CAgentService>("ap_name",
                        messages.controllersLibraryTableServiceName(), true,
                        columnsConfiguration.size(), NAME_COLUMN_SIZE);

        final Function<CAgentService, String> packageNameValueProvider =
                new Function<CAgentService, String>() {
                    @Override
                    public String apply(CAgentService agentService) {
                        // Group rows have no package of their own, so both their name and their
                        // link id are empty.
                        if (!agentService.isGroupRow()) {
                            return Strings.nullToEmpty(agentService.getAgentService().getName());
                        }
                        return "";
                    }
                };
        packageNameColumnConfig.setValueProvider(packageNameValueProvider);
        PackageNameColumn<CAgentService> packageNameColumn = new PackageNameColumn<CAgentService>(
                packageNameValueProvider) {

            @Override
            protected String getId(CAgentService agentService) {
                String result = null;
                if (!agentService.isGroupRow()) {
                    result = String.valueOf(agentService.getAgentService().getId());
                }
                return Strings.nullToEmpty(result);
            }

            @Override
            protected void onLinkClick(Long id) {
                // The linked package id opens the edit command once the current event finishes.
                Scheduler.get().scheduleFinally(new EditAgentConfigCommand(id));
            }

            @Override
            protected String getDomId(CAgentService agentService) {
                String result = null;
                CAgentService realService;

                // The DOM id comes from the package's name and revision: name "web" and revision
                // "2" give "libraryTab_ManagementPackagesTable_package_web_2" before escaping.
                // Group rows and rows without a package get an empty id.
                if (!agentService.isGroupRow() && (realService = agentService.getAgentService()) != null) {
                    result = String
                            .valueOf("libraryTab_ManagementPackagesTable_package_" + realService.getName() + "_"
                                    + realService.getRevision());
                }

                return MainLayout.escapeDomId(Strings.nullToEmpty(result));
            }
        };
        doAddNonSortableAndFilterableColumn(packageNameColumnConfig, packageNameColumn);

        // Revision column, built through the superclass helper, showing an empty string when the
        // revision is missing.
        createTextEllipsisColumn("ap_version", messages.controllersLibraryTableRevision(),
                VERSION_COLUMN_SIZE, true, new Function<CAgentService, String>() {
                    @Override
                    public String apply(CAgentService ap) {
                        return Strings.nullToEmpty(ap.getRevision());
                    }
                }, false);

        CColumnConfigurationImpl<CAgentService>
                createdDateColumnConfig =
                new CColumnConfigurationImpl<CAgentService>("create_date",
                        messages.controllersLibraryTableCreated(), true,
                        columnsConfiguration.size(), CREATE_DATE_COLUMN_SIZE);
        Function<CAgentService, String> createdValueProvider = new Function<CAgentService, String>() {
            @Override
            public String apply(CAgentService input) {
                // Only the output of dateToString is null-guarded here. Unlike the update-date
                // column, the create date itself is passed unchecked.
                return Strings.nullToEmpty(DateTimeUtils.dateToString(input.getCreateDate()));
            }
        };
        TextColumn<CAgentService> createdColumn = new TextEllipsisColumn(createdValueProvider);
        createdDateColumnConfig.setValueProvider(createdValueProvider);
        doAddNonSortableAndFilterableColumn(createdDateColumnConfig, createdColumn);

        CColumnConfigurationImpl<CAgentService>
                updateDateColumnConfig =
                new CColumnConfigurationImpl<CAgentService>("update_date",
                        messages.controllersLibraryTableLastModified(), false,
                        columnsConfiguration.size(), UPDATE_DATE_COLUMN_SIZE);
        Function<CAgentService, String> updateValueProvider = new Function<CAgentService, String>() {
            @Override
            public String apply(CAgentService input) {
                String result = "";
                // The last-modified date is optional; without it the cell is empty and
                // dateToString is not called.
                if (input.getUpdateDate() != null) {
                    result = DateTimeUtils.dateToString(input.getUpdateDate());
                }
                return result;
            }
        };
        TextColumn<CAgentService> updateColumn = new TextEllipsisColumn(updateValueProvider);
        updateDateColumnConfig.setValueProvider(updateValueProvider);
        doAddNonSortableAndFilterableColumn(updateDateColumnConfig, updateColumn);


        CColumnConfigurationImpl<CAgentService>
                createByColumnConfig =
                new CColumnConfigurationImpl<CAgentService>("create_by",
                        messages.controllersLibraryTableCreatedBy(), true,
                        columnsConfiguration.size(), CREATE_BY_COLUMN_SIZE);
        Function<CAgentService, String> createByFunction = new Function<CAgentService, String>() {
            @Override
            public String apply(CAgentService entry) {
                return Strings.nullToEmpty(entry.getCreateBy());
            }
        };
        TextColumn<CAgentService> createByColumn = new TextEllipsisColumn(createByFunction);
        createByColumnConfig.setValueProvider(createByFunction);
        doAddNonSortableAndFilterableColumn(createByColumnConfig, createByColumn);

        // Supplies the package's VM array to the inclusion column configuration exactly as
        // returned.
        Function<CAgentService, String[]> installedVmsFunction = new Function<CAgentService, String[]>() {
            @Override
            public String[] apply(CAgentService aPackage) {
                return aPackage.getInstalledVms();
            }
        };
        final InclusionColumnConfigurationImpl<CAgentService>
                vmsColumnConfig =
                new InclusionColumnConfigurationImpl<CAgentService>("installed_vms",
                        messages.controllersLibraryTableDeployedOn(), true,
                        columnsConfiguration.size(), INSTALLED_VMS_COLUMN_SIZE,
                        installedVmsFunction
                );
        InstalledVmsColumn installedVmsColumn = new InstalledVmsColumn(new SafeHtmlCell()) {
            @Override
            protected void onSizeChanged(int minWidth) {
                vmsColumnConfig.setMinWidth(minWidth);
                resizeManager.resizeColumns(false);
            }
        };
        // The column also starts at a fixed pixel width on the table.
        baseTable.setColumnWidth(installedVmsColumn, (double) INSTALLED_VMS_COLUMN_SIZE, Style.Unit.PX);
        doAddNonSortableAndFilterableColumn(vmsColumnConfig, installedVmsColumn);

        createTextEllipsisColumn("comments", messages.controllersLibraryTableComments(),
                COMMENTS_COLUMN_SIZE, true, new Function<CAgentService, String>() {
                    @Override
                    public String apply(CAgentService ap) {
                        return Strings.nullToEmpty(ap.getComment());
                    }
                }, false);

        // Users who cannot manage any agent get no actions column at all; createColumns ends here
        // for them.
        if (!Permissions.canManageAnAgent()) {
            return;
        }
        CColumnConfigurationImpl<CAgentService>
                actionsColumnConfig =
                new CColumnConfigurationImpl<CAgentService>("actions",
                        messages.controllersLibraryTableActions(), true,
                        columnsConfiguration.size(), ACTIONS_COLUMN_SIZE, ACTIONS_COLUMN_SIZE);
        // The actions column does not auto-expand but, unlike the agent column, it is left
        // changeable.
        actionsColumnConfig.setAutoExpandable(false);


        ActionsColumnRenderer<CAgentService> actionsColumnRenderer =
                new ActionsColumnRenderer<CAgentService>() {
                    @Override
                    public SafeHtml render(CAgentService object) {

                        SafeHtmlBuilder sb = new SafeHtmlBuilder();
                        // Buttons appear only on package rows, and only when the package has no
                        // agent or the user may manage both that agent's tool and the library. Any
                        // other row renders an empty cell.
                        if (!object.isGroupRow() && (object.getAgent() == null || (Permissions.canManageAgent(object.getAgent().getTool()) && Permissions.canManageLibrary()))) {
                            sb.appendHtmlConstant("<div style=\"float: right;\">");
                            // All three icons share this suffix, which ends in the package id.
                            // Name "web", revision "2" and id 42 give "web_2_42" before escaping,
                            // so the delete icon is "delete_management_service_web_2_42", and
                            // getAgentServiceById reads 42 back from the last "_" part.
                            String idSuffix =
                                    MainLayout.escapeDomId(object.getName() + "_" + object.getRevision() + "_" + object.getId());

                            // Edit and delete use the 30-pixel icon set and copy uses the 16-pixel
                            // one. Delete is drawn at 20 pixels, the others at 16.
                            sb.appendHtmlConstant(renderActionButton(EDIT_ACTION_CELL_ID_PREFIX + idSuffix,
                                    messages.baseEdit(), "icons30/edit", 16));

                            sb.appendHtmlConstant(renderActionButton(COPY_ACTION_CELL_ID_PREFIX + idSuffix,
                                    messages.libraryCopyService(), "icons16/copy", 16));

                            sb.appendHtmlConstant(renderActionButton(DELETE_ACTION_CELL_ID_PREFIX + idSuffix,
                                    messages.baseDelete(), "icons30/delete", 20));

                            sb.appendHtmlConstant("</div>");
                        }
                        return sb.toSafeHtml();
                    }

                    private String renderActionButton(String id, String title, String imageName, int size) {
                        // Builds the icon markup as a plain string. The title serves as the link
                        // tooltip, the image tooltip and the image's alt text.
                        return
                                "<span class=\"icon icon20 cursorHand\"><a title=\"" + title + "\">" +
                                        "<img src=\"style/" + imageName + ".png\" alt=\"" + title + "\"" +
                                        " height=\"" + size + "\" width=\"" + size + "\"" +
                                        " id=\"" + id + "\"" +
                                        " style=\"margin-top: 3px;\" title=\"" + title + "\"/></a></span>";
                    }
                };
        ActionsCell<CAgentService>
                actionsCell =
                new ActionsCell<CAgentService>(actionsColumnRenderer) {
                    @Override
                    public void browserEventHandler(CAgentService agentPackage, NativeEvent event) {
                        // On a group row the target package is resolved by id among that group's
                        // children. On any other row the row itself is the target package.
                        if (agentPackage != null) {
                            // Only CGroupService rows go through the id lookup; a child is matched
                            // by the numeric tail of the clicked id. The lookup returns null when
                            // no child matches.
                            CGroupService groupService = agentPackage instanceof CGroupService
                                    ? (CGroupService) agentPackage : null;
                            if (BrowserEventUtils.getInstance().isEventClickedElement(event)) {
                                Element el = Element.as(event.getEventTarget());
                                String id = el.getId();

                                final CAgentService currentAgentService = groupService != null
                                        ? getAgentServiceById(groupService, id) : agentPackage;


                                // The id prefix decides the action; a click on an element whose id
                                // has none of the three prefixes does nothing.
                                if (id.startsWith(DELETE_ACTION_CELL_ID_PREFIX)) {
                                    removeLinkDown(currentAgentService);
                                } else if (id.startsWith(EDIT_ACTION_CELL_ID_PREFIX)) {
                                    editLinkDown(currentAgentService);
                                } else if (id.startsWith(COPY_ACTION_CELL_ID_PREFIX)) {
                                    copyLinkDown(currentAgentService);
                                }
                            }
                        }
                    }
                };
        IdentityColumn<CAgentService> actionsColumn = new IdentityColumn<CAgentService>(actionsCell);
        actionsColumn.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
        // Unlike the other columns, the actions column is added through doAddColumn, with null for
        // its two extra arguments.
        doAddColumn(actionsColumnConfig, actionsColumn, null, null);
    }

    private void editLinkDown(final CAgentService aPackage) {
        // The edit dialog receives the result of duplicate() rather than the row object itself.
        CAgentService aPackToEdit = aPackage.duplicate();

        // Config-file use defaults to false until the system settings listener has delivered a
        // model.
        boolean useConfigFiles = false;
        if (systemSettings != null){
            useConfigFiles = systemSettings.getUseConfigFilesForPackages();
        }
        GinInjector.INSTANCE.getPackageManagementController().configureAndShow(aPackToEdit, false, false, useConfigFiles);
    }

    private CAgentService getAgentServiceById(CGroupService groupService, String elemId) {
        // The numeric id is the last "_"-separated part of the element id, so
        // "edit_management_service_web_2_42" gives 42 even when the name contains underscores. A
        // non-numeric tail makes Long.valueOf throw NumberFormatException.
        String[] childId = elemId.split("_");
        final long id = Long.valueOf(childId[childId.length - 1]);

        CAgentService foundAgentService = null;
        List<CAgentService> agentServices = groupService.getChildren();
        // Linear search over the group's children: the first child with an equal id wins, and null
        // is returned when none matches.
        for (CAgentService agentService : agentServices) {
            if (agentService.getId().equals(id)) {
                foundAgentService = agentService;
                break;
            }
        }
        return foundAgentService;
    }

    private void removeLinkDown(final CAgentService object) {
        // Deletion is offered for packages with zero installations, or for any package when the
        // settings allow it; otherwise the click does nothing. The settings are read only when
        // installations is nonzero.
        if (object.getInstallations() == 0 || systemSettings.isAgentPackageDeleteEnabled()) {
            final DecisionDialog confirmDelete =
                    new DecisionDialog(messages.controllersLibraryDeleteConfirmation(object.getName()));
            confirmDelete.setDecisionHandler(new DecisionDialog.Handler() {
                @Override
                public void onYes() {
                    // The dialog closes and the package's group position is stored in rowIndex
                    // before the removal request goes to the server.
                    hideDialog();
                    rowIndex = getGroupRowIndex(object);
                    // The package is sent as a one-element array. onSuccess adds nothing to the
                    // default callback behaviour.
                    service.removeAgentPackages(new CAgentService[]{object},
                            new DefaultAsyncCallback<Void>() {
                                @Override
                                public void onSuccess(Void result) {
                                    super.onSuccess(result);
                                }

                                @Override
                                public void onFailureDo(Throwable caught) {
                                    // A DeleteElementException's message is shown in its own error
                                    // dialog; any other failure takes the default failure path.
                                    if (caught instanceof DeleteElementException) {
                                        new ErrorDialog(caught.getMessage()).center();
                                    } else {
                                        super.onFailureDefault(caught);
                                    }
                                }
                            });
                }

                // Counts the group entries in initialList up to and including the one whose
                // children hold the package's id. With groups A and B, where B holds it, A gives 1
                // and B gives 2, so 2 is returned. Non-group entries are not counted, and with no
                // match the result is the number of groups.
                private int getGroupRowIndex(CAgentService object) {
                    int rowIndex = 0;
                    boolean indexFound = false;
                    // The indexFound check ends the outer loop once the matching group has been
                    // counted.
                    for (int i = 0; i < initialList.size() && !indexFound; i++) {
                        CAgentService agentService = initialList.get(i);
                        if (agentService instanceof CGroupService) {
                            CGroupService groupService = (CGroupService) agentService;
                            for (CAgentService child : groupService.getChildren()) {
                                if (child.getId().equals(object.getId())) {
                                    indexFound = true;
                                    break;
                                }
                            }
                            rowIndex ++;
                        }
                    }
                    return rowIndex;
                }

                @Override
                public void onNo() {
                    hideDialog();
                }

                private void hideDialog() {
                    confirmDelete.hide(true);
                }
            });
            // The dialog is shown centered; onYes and onNo both hide it.
            confirmDelete.center();
        }

    }


    private void copyLinkDown(final CAgentService aPackage) {
        // Copying is done on the server with a single-id list, using the default callback and no
        // local row update.
        List<Long> cloneAgentPackages = new ArrayList<Long>();
        cloneAgentPackages.add(aPackage.getId());

        service.copyAgentServices(cloneAgentPackages, new DefaultAsyncCallback<Void>());
    }

    /**
     * Packages indexed by their agent's tool, rebuilt from scratch on each model change; packages
     * without an agent are left out.
     */
    private Multimap<Tool, CAgentService> agentPackagesMap = ArrayListMultimap.create();

    public Collection<CAgentService> getAgentPackages(Tool tool) {
        // Guava's multimap returns a live view for the tool, which is empty rather than null when
        // the tool has no packages.
        return agentPackagesMap.get(tool);
    }

    public CAgentService getAgentPackage(Tool tool, Long id) {
        // Linear search within one tool's packages. Returns null when no package has that id,
        // including when the tool has none.
        Collection<CAgentService> packages = agentPackagesMap.get(tool);
        for (CAgentService p : packages) {
            if (p.getId().equals(id)) {
                return p;
            }
        }
        return null;
    }

    public CAgentService getAgentPackage(Long id) {
        CAgentService fuondAgentService = null;
        // Searches only the children of CGroupService entries in initialList and stops at the
        // first id match. Top-level entries that are not groups are not checked themselves, and
        // null is returned when nothing matches.
        for (int i = 0; i < initialList.size() && fuondAgentService == null; i++) {
            CAgentService currentAgentService = initialList.get(i);
            if (currentAgentService instanceof CGroupService) {
                CGroupService groupService = (CGroupService) currentAgentService;
                for (CAgentService p : groupService.getChildren()) {
                    if (p.getId().equals(id)) {
                        fuondAgentService = p;
                        break;
                    }
                }
            }
        }
        return fuondAgentService;
    }

    @Override
    public void onModelChanged(ManagementPackagesRepository.ManagementPackagesModel model,
            RefreshEventDetails refreshEventDetails) {
        // The tool index is cleared first so that packages gone from the model also disappear from
        // it.
        agentPackagesMap.clear();
        for (CAgentService agentPackage : model.getList()) {
            if (agentPackage.getAgent() != null) {
                agentPackagesMap.put(agentPackage.getAgent().getTool(), agentPackage);
            }
        }
        // The model's list is kept as is and reused when onGroupServices regroups later.
        initialDataList = model.getList();
        doUpdateTableContent();
        final boolean defaultPagerVisible = true;
        // After each refresh the pager is shown and the page is set again, and then the columns
        // are resized for the new content.
        getPager().setVisible(defaultPagerVisible);
        setTablePage(true);

        resizeManager.resizeColumns();
    }

    private void doUpdateTableContent() {
        // Without grouping, the repository's list itself becomes the rows.
        List<CAgentService> result = initialDataList;

        // The expanded flags are copied before serviceMap is replaced below, so a group that was
        // open before a refresh is open again afterwards.
        HashMap<String, Boolean> copyOfCGroupServices = copyServices();

        if (layout.isManagementToolGroupped()) {
            result = new ArrayList<CAgentService>();
            serviceMap = new HashMap<String, CGroupService>();
            for (CAgentService currentAgentService : initialDataList) {
                // Each package joins the group named by getGroupByAgentName. The first package
                // with a given name creates the group row, and later ones are appended in list
                // order.
                String groupByAgentName = getGroupByAgentName(currentAgentService);
                CGroupService groupService = serviceMap.get(groupByAgentName);
                if (groupService == null) {
                    groupService = new CGroupService();
                    groupService.setProductNameGroup(groupByAgentName);
                    // A group seen in the previous build keeps its expanded flag; a new name keeps
                    // whatever a new CGroupService starts with.
                    if (!copyOfCGroupServices.isEmpty() && copyOfCGroupServices.get(groupByAgentName) != null) {
                        groupService.setExpanded(copyOfCGroupServices.get(groupByAgentName));
                    }

                    serviceMap.put(groupByAgentName, groupService);
                }
                groupService.getChildren().add(currentAgentService);
            }
            result.addAll(serviceMap.values());
        }

        // Sorting happens in place. Only pairs of group rows can compare unequal, so with grouping
        // off every pair is equal and, because Collections.sort is stable, the list keeps its
        // order.
        sortByServiceName(result);

        // initialList receives the flat list, while updateContent receives result.
        initialList = initialDataList;
        updateContent(result);
        resizeManager.resizeColumns();
    }

    private void sortByServiceName(List<CAgentService> result) {
        Collections.sort(result, new Comparator<CAgentService>() {
            @Override
            public int compare(CAgentService o1, CAgentService o2) {
                int result = 0;
                // Groups are ordered by the group name of their first child's package.
                // String.compareTo is case-sensitive, so "Alpha" precedes "Nagios" and any
                // upper-case name precedes a lower-case one. A group always has a first child
                // because it is created for one.
                if (o1 instanceof CGroupService && o2 instanceof CGroupService){
                    CGroupService group1 = (CGroupService) o1;
                    CGroupService group2 = (CGroupService) o2;
                    CAgentService children1 = group1.getChildren().get(0);
                    CAgentService children2 = group2.getChildren().get(0);
                    result = getGroupByAgentName(children1.getAgentService()).compareTo(getGroupByAgentName(children2.getAgentService()));
                }
                return result;
            }
        });
    }

    /**
     * Branovia agents group under their tool's product name. Other agents group under the tool name
     * with its first letter in upper case, for example "nagios" becomes "Nagios". An empty tool
     * name throws here.
     */
    private String getGroupByAgentName(CAgentService agentService) {
        String name;
        if (agentService.getAgent().isBranovia()) {
            name = agentService.getAgent().getTool().getProductName();
        } else {
            String fullName = agentService.getAgent().getTool().getName();
            name = fullName.substring(0, 1).toUpperCase() + fullName.substring(1);
        }
        return name;
    }

    private HashMap<String, Boolean> copyServices() {
        // Snapshot mapping each group name to its expanded flag, taken from the previous build's
        // group rows; it is empty before the first grouped build.
        HashMap<String, Boolean> copyOfServices = new HashMap<String, Boolean>();
        for (CGroupService currentGroupService : serviceMap.values()) {
            copyOfServices.put(currentGroupService.getProductNameGroup(), currentGroupService.isExpanded());
        }
        return copyOfServices;
    }

    /**
     * Activation hooks do nothing here; this class rebuilds its rows from onModelChanged and from
     * the grouping toggle.
     */
    @Override
    public void onStop() {
    }

    @Override
    public void onStart() {

    }
}

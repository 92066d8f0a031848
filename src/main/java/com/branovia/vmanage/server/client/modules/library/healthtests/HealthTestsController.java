/*
 * Drives the health test script table. The constructor wires the injected table and pager into the
 * layout, hooks the add anchor to a server call that opens a creation form, and registers with the
 * repository so that every model change refills the table. createColumns builds the text, agent
 * image and date columns, each with a value provider shared by display and filter menus. It adds
 * an actions column only when Permissions.canManageAnAgent() holds. Clicks on that column's icons
 * lead either to a confirmed server removal or to a download posted through the layout's hidden
 * FormPanel.
 */
package com.branovia.vmanage.server.client.modules.library.healthtests;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.SafeHtmlCell;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.ImageElement;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.cellview.client.ColumnSortEvent;
import com.google.gwt.user.cellview.client.IdentityColumn;
import com.google.gwt.user.cellview.client.TextColumn;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.FormPanel;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.Hidden;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.model.shared.ClientTable;
import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.vmanage.server.client.commons.BrowserEventUtils;
import com.branovia.vmanage.server.client.commons.DateTimeUtils;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.commons.widgets.cell.actions.ActionsCell;
import com.branovia.vmanage.server.client.commons.widgets.cell.actions.ActionsColumnRenderer;
import com.branovia.vmanage.server.client.controllers.AgentImageColumn;
import com.branovia.vmanage.server.client.controllers.ConfigurableTableController;
import com.branovia.vmanage.server.client.controllers.DefaultAsyncCallback;
import com.branovia.vmanage.server.client.controllers.Permissions;
import com.branovia.vmanage.server.client.model.CColumnConfigurationImpl;
import com.branovia.vmanage.server.client.model.CHealthTestScript;
import com.branovia.vmanage.server.client.model.CModel;
import com.branovia.vmanage.server.client.model.CVAgent;
import com.branovia.vmanage.server.client.model.TextEllipsisColumn;
import com.branovia.vmanage.server.client.modules.settings.ActivatableController;
import com.branovia.vmanage.server.client.repository.HealthTestsRepository;
import com.branovia.vmanage.server.client.repository.ModelChangeListener;
import com.branovia.vmanage.server.client.service.GwtServiceAsync;
import com.branovia.vmanage.server.client.widgets.DecisionDialog;
import com.branovia.vmanage.server.shared.Tool;

import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

/**
 * HealthTestsController controlling the Agent Health Tests UI panel.
 * 
 */
@Singleton
public class HealthTestsController extends ConfigurableTableController<CHealthTestScript> implements
        ModelChangeListener<List<CHealthTestScript>>, ActivatableController {

    /**
     * Rows shown per pager page, applied to the table in the constructor.
     */
    private static final int PAGE_SIZE = 7;

    /**
     * Taken from the static GinInjector rather than injected; supplies column headers, tooltips
     * and dialog text.
     */
    private ManagerMessages messages = GinInjector.INSTANCE.getMessages();

    /**
     * Widths passed to each column's CColumnConfigurationImpl in createColumns; the actions column
     * passes its value twice.
     */
    private final static int NAME_COLUMN_SIZE = 100;
    private final static int AGENT_COLUMN_SIZE = 50;
    private final static int PLATFORM_COLUMN_SIZE = 50;
    private final static int CREATOR_COLUMN_SIZE = 100;
    private final static int CREATION_DATE_COLUMN_SIZE = 100;
    private final static int COMMENT_COLUMN_SIZE = 100;
    private final static int ACTIONS_COLUMN_SIZE = 170;

    private HealthTestsLayout layout;

    private GwtServiceAsync service;

    @Inject
    public HealthTestsController(final HealthTestsLayout layout,
            final HealthTestsTable table, final EventBus eventBus,
            final GwtServiceAsync service, HealthTestsRepository repository) {
        // The order matters: layout.init runs createAndBindUi, which binds the tableSettings and
        // add anchors. Registering their click handlers before init would find those fields still
        // null.
        super(table, eventBus, ClientTable.HEALTH_TESTS,
                CHealthTestScript.class, service);
        this.layout = layout;
        this.service = service;
        table.setPageSize(PAGE_SIZE);
        layout.init(table, getPager());
        layout.addTableSettingsHandler(new TableSettingsHandler());
        layout.addAddHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                configureAndShow();
            }
        });
        // From here on, every repository change calls onModelChanged with the full script list.
        repository.addListener(this);
    }

    /**
     * Loads the non-Branovia agents and shows the create health test form.
     */
    private void configureAndShow() {
        // The form is built only after the agent list arrives, and a new CreateHealthTestForm is
        // built on each click of the add anchor.
        service.getNonBranoviaAgents(new DefaultAsyncCallback<List<CVAgent>>() {
            @Override
            public void onSuccess(List<CVAgent> result) {
                CreateHealthTestForm form = new CreateHealthTestForm(result,
                        service);
                form.configure();
            }
        });
    }

    @Override
    public void onModelChanged(List<CHealthTestScript> source,
            RefreshEventDetails eventDetails) {
        // The whole list received from the repository replaces the table content each time, and
        // the pager is made visible on every change.
        updateContent(source);
        getPager().setVisible(true);
        setTablePage(true);
    }

    @Override
    protected void createColumns() {
        // Each column configuration built below takes columnsConfiguration.size(), read at the
        // moment it is constructed, as its position argument. The order of these blocks therefore
        // decides that value.
        createTextEllipsisColumn("health_name", messages.healthName(),
                NAME_COLUMN_SIZE, true, new Function<CHealthTestScript, String>() {
                    @Override
                    public String apply(CHealthTestScript script) {
                        // nullToEmpty makes scripts without a name display and filter as an empty
                        // string.
                        return Strings.nullToEmpty(script.getScriptName());
                    }
                }, true);

        // The display name of the script's tool serves as the filter value. The cell itself shows
        // an image through ImageColumn, which reads the same tool.
        CColumnConfigurationImpl<CHealthTestScript> agentColumnConfig = new CColumnConfigurationImpl<CHealthTestScript>(
                "health_agent", messages.healthAgent(), true,
                columnsConfiguration.size(), AGENT_COLUMN_SIZE);
        Function<CHealthTestScript, String> valueProvider = new Function<CHealthTestScript, String>() {
            @Override
            public String apply(CHealthTestScript input) {
                return input.getTool().getDisplayName();
            }
        };

        ImageColumn agentColumn = new ImageColumn();
        agentColumnConfig.setValueProvider(valueProvider);
        doAddColumn(
                agentColumnConfig,
                agentColumn,
                new FilterValuesMenuHandler(agentColumnConfig, valueProvider),
                null);

        // Platform column
        CColumnConfigurationImpl<CHealthTestScript> platformColumnConfig = new CColumnConfigurationImpl<CHealthTestScript>(
                "health_platform", messages.healthPlatform(), true,
                columnsConfiguration.size(), PLATFORM_COLUMN_SIZE);
        Function<CHealthTestScript, String> platformFunction = new Function<CHealthTestScript, String>() {
            @Override
            public String apply(CHealthTestScript script) {
                // Scripts with no OS show an empty cell. Otherwise the OS text has its first
                // letter capitalized, and nullToEmpty covers a null result from that call.
                if (script.getOs() != null) {
                    return Strings.nullToEmpty(CModel.capitalizeFirstLetter(script
                            .getOs().toString()));
                }
                return "";
            }
        };
        TextColumn<CHealthTestScript> platformColumn = new TextEllipsisColumn(
                platformFunction);
        platformColumnConfig.setValueProvider(platformFunction);
        doAddColumn(
                platformColumnConfig,
                platformColumn,
                new ConfigurableTableController.FilterValuesMenuHandler(
                        platformColumnConfig, platformFunction), null);

        // Creator By column
        CColumnConfigurationImpl<CHealthTestScript> createByColumnConfig = new CColumnConfigurationImpl<CHealthTestScript>(
                "health_creator", messages.healthCreatedBy(), true,
                columnsConfiguration.size(), CREATOR_COLUMN_SIZE);
        Function<CHealthTestScript, String> createByFunction = new Function<CHealthTestScript, String>() {
            @Override
            public String apply(CHealthTestScript entry) {
                // A null creator is shown and filtered as an empty string.
                return Strings.nullToEmpty(entry.getCreator());
            }
        };
        TextColumn<CHealthTestScript> createByColumn = new TextEllipsisColumn(
                createByFunction);
        createByColumnConfig.setValueProvider(createByFunction);
        doAddColumn(
                createByColumnConfig,
                createByColumn,
                new ConfigurableTableController.FilterValuesMenuHandler(
                        createByColumnConfig, createByFunction), null);

        // Comment column
        createTextEllipsisColumn("health_comment", messages.healthComment(),
                COMMENT_COLUMN_SIZE, true, new Function<CHealthTestScript, String>() {
                    @Override
                    public String apply(CHealthTestScript script) {
                        return Strings.nullToEmpty(script.getComment());
                    }
                }, true);

        // Creation date column
        CColumnConfigurationImpl<CHealthTestScript> creationDateColumnConfig = new CColumnConfigurationImpl<CHealthTestScript>(
                "health_creation_date", messages.healthDate(), true,
                columnsConfiguration.size(), CREATION_DATE_COLUMN_SIZE);
        Function<CHealthTestScript, String> dateValueProvider = new Function<CHealthTestScript, String>() {
            @Override
            public String apply(@Nullable CHealthTestScript input) {
                // A null row yields an empty string instead of reaching getCreationDate.
                if (input == null) {
                    return "";
                }
                return Strings.nullToEmpty(DateTimeUtils.dateToString(input
                        .getCreationDate()));
            }
        };

        TextColumn<CHealthTestScript> creationDateColumn = new TextEllipsisColumn(
                dateValueProvider);
        creationDateColumnConfig.setValueProvider(dateValueProvider);
        // The sort handler compares the raw Date values from CreationDateFunction rather than the
        // formatted strings, so ordering is chronological and does not depend on the text format.
        // This column uses the default filter menu instead of a value-based one.
        ColumnSortEvent.ListHandler<CHealthTestScript> dateColumnSortHandler = createColumnSortHandler(
                getList(), creationDateColumn, new CreationDateFunction());
        doAddColumn(creationDateColumnConfig, creationDateColumn,
                getDefaultFilterMenuHandler(), dateColumnSortHandler);

        // Users without this permission get no actions column at all. Deletion and download are
        // then unreachable from this table.
        if (Permissions.canManageAnAgent()) {
            // Actions column
            CColumnConfigurationImpl<CHealthTestScript> actionsColumnConfig = new CColumnConfigurationImpl<CHealthTestScript>(
                    "health_actions", messages.healthActions(), true,
                    columnsConfiguration.size(), ACTIONS_COLUMN_SIZE,
                    ACTIONS_COLUMN_SIZE);
            actionsColumnConfig.setAutoExpandable(false);
            ActionsColumnRenderer<CHealthTestScript> actionsColumnRenderer = new ActionsColumnRenderer<CHealthTestScript>() {
                @Override
                public SafeHtml render(CHealthTestScript script) {
                    SafeHtmlBuilder sb = new SafeHtmlBuilder();
                    // Icons are rendered only when the script has no tool, or when the user may
                    // manage that tool's agent and the library. Otherwise the cell is empty.
                    if ((script.getTool() == null)
                            || ((Permissions.canManageAgent(script.getTool())) && (Permissions
                                    .canManageLibrary()))) {
                        String marginStyle = "margin-top: 3px;";
                        String title = "Download";
                        // The script name is HTML-escaped because it is concatenated into
                        // appendHtmlConstant. The "download" in this id is what
                        // browserEventHandler matches to start a download.
                        String id = "health_download_" + SafeHtmlUtils.htmlEscape(Strings.nullToEmpty(script.getScriptName()));
                        sb.appendHtmlConstant("<span class=\"icon icon20 cursorHand\" title=\""
                                + title
                                + "\"><a><img src=\"style/icons16/download.png\" alt=\""
                                + title
                                + "\" height=\"20\" width=\"20\" style=\""
                                + marginStyle
                                + "\" id=\""
                                + id
                                + "\" title=\"" + title + "\"/></a></span>");
                        // When any related agent has a queued or active installation, a greyed
                        // delete icon with an explanatory tooltip is drawn without an anchor. Its
                        // src still contains "delete", so a click reaches removeLinkDown, which
                        // repeats this check and opens no dialog.
                        if (hasQueuedOrActiveInstallation(script
                                .getRelatedAgentPackages())) {
                            id = "health_test_delete_"
                                    + SafeHtmlUtils.htmlEscape(Strings.nullToEmpty(script.getScriptName()));
                            title = messages
                                    .controllersHealthTestDeleteTooltip();
                            sb.appendHtmlConstant("<span class=\"icon icon20\" style=\"color:grey\" title=\""
                                    + title
                                    + "\"><img src=\"style/icons30/delete_disabled.png\" alt=\"delete\""
                                    + " height=\"20\" width=\"20\" style=\""
                                    + marginStyle + "\" id=\"" + id
                                    + "\" title=\"" + title + "\"/></span>");
                        } else {
                            // The enabled delete icon keeps the id assigned for the download icon;
                            // only its src distinguishes it.
                            title = messages.baseDelete();
                            sb.appendHtmlConstant("<span class=\"icon icon20 cursorHand\" title=\""
                                    + title
                                    + "\"><a><img src=\"style/icons30/delete.png\" alt=\""
                                    + title
                                    + "\" height=\"20\" width=\"20\" style=\""
                                    + marginStyle
                                    + "\" id=\"" + id + "\" title=\"" + title + "\"/></a></span>");
                        }
                    }
                    return sb.toSafeHtml();
                }
            };

            ActionsCell<CHealthTestScript> actionsCell = new ActionsCell<CHealthTestScript>(
                    actionsColumnRenderer) {
                @Override
                public void browserEventHandler(CHealthTestScript script,
                        NativeEvent event) {
                    // Only clicks on img elements are handled. The src is tested for "delete"
                    // before the id is tested for "download". That order sends the enabled delete
                    // icon, whose id contains "download", to removeLinkDown rather than to a
                    // download.
                    if (BrowserEventUtils.getInstance().isEventClickedElement(
                            event)) {
                        final Element el = Element.as(event.getEventTarget());
                        if ("img".equalsIgnoreCase(el.getTagName())) {
                            ImageElement e = ImageElement.as(el);
                            if (e.getSrc().contains("delete")) { // Remove link
                                                                 // clicked.
                                removeLinkDown(script);
                            } else if (e.getId().contains("download")) {
                                downloadLinkDown(script);
                            }
                        }
                    }
                }
            };
            // IdentityColumn hands the whole script to the cell, so both the renderer and the
            // click handler see the full row object.
            IdentityColumn<CHealthTestScript> actionsColumn = new IdentityColumn<CHealthTestScript>(
                    actionsCell);
            actionsColumn.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
            doAddColumn(actionsColumnConfig, actionsColumn, null, null);
        }
    }

    @Override
    public Widget getWidget() {
        return layout;
    }

    public interface Handler {
        void onCancel();
    }

    /**
     * Column that shows image for each agent.
     */
    private class ImageColumn extends AgentImageColumn<CHealthTestScript> {

        public ImageColumn() {
            super((Cell) new SafeHtmlCell());
        }

        @Override
        protected String getTitle(CHealthTestScript object) {
            // The tooltip uses the tool's display name, the same value the agent column offers as
            // its filter value.
            return object.getTool().getDisplayName();
        }

        @Override
        protected Tool getTool(CHealthTestScript object) {
            return object.getTool();
        }
    }

    /**
     * This method is called when the delete link (icon) is clicked.
     */
    private void removeLinkDown(final CHealthTestScript script) {
        // The installation check is repeated here, so a click on the disabled delete icon does
        // nothing. Only scripts with no queued or active installation get a confirmation dialog.
        if (!hasQueuedOrActiveInstallation(script.getRelatedAgentPackages())) {
            final DecisionDialog confirmDelete = new DecisionDialog(
                    messages.controllersHealthTestDeleteConfirmation(script
                            .getScriptName()));
            confirmDelete.setDecisionHandler(new DecisionDialog.Handler() {
                @Override
                public void onYes() {
                    hideDialog();
                    // rowIndex is recorded before the removal request; List.indexOf returns -1 if
                    // the script is not in initialList.
                    rowIndex = initialList.indexOf(script);
                    service.removeHealthTestScript(script,
                            new DefaultAsyncCallback<Void>());
                }

                @Override
                public void onNo() {
                   hideDialog();
                }
                
                private void hideDialog() {
                    confirmDelete.hide(true);
                }
            });
            // Centering the dialog is what displays it; nothing is removed until onYes runs.
            confirmDelete.center();
        }

    }

    /**
     * Checks if there are queued or active installations on the agents in the
     * given list.
     * 
     * @param agents
     *            List<CVagent>
     * @return boolean
     */
    private boolean hasQueuedOrActiveInstallation(List<CVAgent> agents) {
        // Stops at the first agent with an active or queued installation. An empty list gives
        // false, and the list must not be null. For example, with three agents where only the
        // second has a queued installation, the loop returns true after two checks.
        boolean hasQueuedOrActiveInstallation = false;
        for (CVAgent agent : agents) {
            if (agent.hasActiveInstallation() || agent.hasQueuedInstallation()) {
                hasQueuedOrActiveInstallation = true;
                break;
            }
        }
        return hasQueuedOrActiveInstallation;
    }

    /**
     * This method is called when link (icon) 'download' ( next name ) is
     * clicked.
     */
    private void downloadLinkDown(CHealthTestScript script) {

        // Sends two fields: download_type fixed to "download" and script_id as the id's decimal
        // text, so id 42 becomes "42".
        doDownload(createHiddenField("download_type", "download"),
                createHiddenField("script_id", script.getId() + ""));
    }

    /**
     * This method fills the download form with the given fields and executes
     * form's submit().
     * 
     * @param hidden
     *            Hidden fields
     */
    private void doDownload(Hidden... hidden) {
        // The layout's single FormPanel is reused for every download. FormPanel holds only one
        // widget, so form.clear() must run before the new fields panel is added, or the add would
        // fail. Clearing also stops fields from an earlier download from being posted again.
        FormPanel form = layout.getForm();
        AbsolutePanel fieldsPanel = new AbsolutePanel();

        // The form posts to this relative service path, so the download response comes from the
        // server rather than from the table data.
        form.setAction("services/healthTestScriptDownload");

        fieldsPanel.clear();

        for (Hidden e : hidden) {
            fieldsPanel.add(e);
        }

        form.clear();
        form.add(fieldsPanel);
        form.submit();
    }

    /**
     * This method creates new hidden field.
     * 
     * @param name
     *            Field name
     * @param value
     *            Field value
     * @return Created field
     */
    private Hidden createHiddenField(String name, String value) {
        // Builds a hidden input whose name and value are submitted with the download form.
        Hidden field = new Hidden();
        field.setName(name);
        field.setValue(value);

        return field;
    }

    /**
     * Supplies the raw creation Date for the date column's sort handler; the displayed column uses
     * the formatted string instead.
     */
    private class CreationDateFunction implements
            Function<CHealthTestScript, Date> {

        @Override
        public Date apply(CHealthTestScript input) {
            return input.getCreationDate();
        }

    }

	/**
	 * The activation hooks do nothing; the table is refreshed only through the repository listener
	 * registered in the constructor.
	 */
	@Override
	public void onStop() {	}

	@Override
	public void onStart() {	}
}

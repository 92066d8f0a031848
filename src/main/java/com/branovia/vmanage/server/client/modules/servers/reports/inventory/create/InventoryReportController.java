/*
 * Shows a paged, selectable table of backends in a popup, lets the user choose which backends an
 * inventory report covers, and announces that choice as an InventoryReportCreatedEvent on the
 * event bus. The constructor configures the RPC services, sets the page size, builds the layout
 * around the table and pager, and only then registers handlers. getPage loads rows through the
 * library service into updateContent. The generate button's enabled state comes only from
 * validateReportInput, which runs on radio changes, delayed selection changes and updateSelection.
 * Attaching the layout resets selection and radios and starts refresh; detaching runs clearPopup,
 * which hands refresh back to the VMs table controller.
 */
package com.branovia.vmanage.server.client.modules.servers.reports.inventory.create;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.TextCell;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.AttachEvent;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.TextColumn;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.view.client.SelectionChangeEvent;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.model.shared.ClientTable;
import com.branovia.vmanage.server.client.commons.CustomRpcRequestBuilder;
import com.branovia.vmanage.server.client.commons.DateTimeUtils;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.controllers.DefaultAsyncCallback;
import com.branovia.vmanage.server.client.controllers.PageConfigurableTableController;
import com.branovia.vmanage.server.client.controllers.SelectionPageConfigurbaleTableController;
import com.branovia.vmanage.server.client.model.CColumnConfigurationImpl;
import com.branovia.vmanage.server.client.model.PageResult;
import com.branovia.vmanage.server.client.model.TextEllipsisColumn;
import com.branovia.vmanage.server.client.model.modules.library.CBackend;
import com.branovia.vmanage.server.client.modules.library.backends.BackendsMessages;
import com.branovia.vmanage.server.client.modules.library.backends.form.manager.BackendsManagementPanel;
import com.branovia.vmanage.server.client.modules.library.events.BackendsUpdatedEvent;
import com.branovia.vmanage.server.client.modules.library.service.LibraryGwtServiceAsync;
import com.branovia.vmanage.server.client.modules.servers.events.InventoryReportCreatedEvent;
import com.branovia.vmanage.server.client.modules.servers.messages.ServersMessages;
import com.branovia.vmanage.server.client.modules.servers.service.ServersGwtServiceAsync;
import com.branovia.vmanage.server.client.widgets.ErrorDialog;
import com.branovia.vmanage.server.client.widgets.SelectionModelLayout;
import com.branovia.vmanage.server.client.widgets.TitledPopupPanel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A single shared instance keeps its selection and radio state between popup openings, which is
 * why the attach handler resets them.
 */
@Singleton
public class InventoryReportController extends SelectionPageConfigurbaleTableController<CBackend> {

    @Inject
    private BackendsMessages backendsMessages;
    @Inject
    private ServersMessages serversMessages;

    @Inject
    BackendsManagementPanel backendsManagementPanel;

    private InventoryReportLayout layout;
    private LibraryGwtServiceAsync libraryService;
    private ServersGwtServiceAsync serversService;

    private EventBus eventBus;

    /**
     * Three backends per page, applied to the table in the constructor.
     */
    private static final int PAGE_SIZE = 3;
    private static final int BACKENDS_NAME_COLUMN_SIZE = 50;
    private static final int TOOL_COLUMN_SIZE = 50;
    private static final int DISCOVERY_REPORT_COLUMN_SIZE = 50;
    /**
     * 50000 ms, that is 50 seconds, passed to the superclass constructor together with the table
     * key and row type.
     */
    private static final int AUTO_REFRESH_MILLIS = 50000;

    @Inject
    public InventoryReportController(final InventoryReportLayout layout, final InventoryReportTable table, final LibraryGwtServiceAsync libraryService, ServersGwtServiceAsync serversService, EventBus eventBus) {

        // Registers this table under ClientTable.INVENTORY_REPORT_TABLE with CBackend as the row
        // type.
        super(table, null, ClientTable.INVENTORY_REPORT_TABLE, CBackend.class, AUTO_REFRESH_MILLIS);

        this.layout = layout;
        this.libraryService = libraryService;
        this.serversService = serversService;
        this.eventBus = eventBus;

        ((ServiceDefTarget) this.libraryService).setRpcRequestBuilder(new CustomRpcRequestBuilder());
        ((ServiceDefTarget) this.serversService).setRpcRequestBuilder(new CustomRpcRequestBuilder());

        table.setPageSize(PAGE_SIZE);

        // init must run before addHandlers, because addHandlers uses UiBinder fields such as
        // generateButton and the radios, and those exist only after init has bound the UI.
        layout.init(table, getPager());

        addHandlers();
    }

    private void addHandlers() {

        // Runs on every attach and detach of the layout, so each opening of the popup starts from
        // the same state.
        layout.asWidget().addAttachHandler(new AttachEvent.Handler() {
            @Override
            public void onAttachOrDetach(AttachEvent event) {
                // On attach, the previous selection is cleared, "new data" becomes the default and
                // generate stays disabled until validateReportInput sees a selection.
                if (event.isAttached()) {
                    //clear selection
                    getSelectionModel().clear();
                    //start periodic refresh
                    startPeriodicRefresh();
                    //reset radio buttons to default
                    layout.selectNewDataRadioButton();
                    //disable generate button
                    layout.setGenerateButtonEnabled(false);
                    //set active tab
                    setActiveTab(true);
                } else {
                    // Detach is the inverse of attach and goes through clearPopup.
                    clearPopup();
                }
            }
        });

        layout.setGenerateButtonHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                // Clicks are ignored while validateReportInput has left the button disabled.
                if (layout.isGenerateButtonEnabled()) {
                    final Collection<CBackend> selectedBackends = getSelectedBackends();
                    final List<Long> backendIds = new ArrayList<Long>();
                    for (CBackend backend : selectedBackends) {
                        backendIds.add(backend.getId());
                    }
                    // An empty id list shows an ErrorDialog with the select-backends message and
                    // fires no event.
                    if (!backendIds.isEmpty()) {
                        // With "new data", the server first creates a discovery report and the
                        // event carries only its id. Otherwise the event carries only the backend
                        // ids, and the report relies on each backend's last discovery run, which
                        // validateReportInput has already required.
                        if (layout.isRetrieveNewData()) {
                            serversService.createDiscoveryReport(backendIds, layout.isRetrieveNewData(), new DefaultAsyncCallback<Long>() {
                                @Override
                                public void onSuccess(Long discoveryReportId) {
                                    super.onSuccess(discoveryReportId);
                                    eventBus.fireEvent(new InventoryReportCreatedEvent(discoveryReportId, null));
                                }
                            });
                        } else {
                            eventBus.fireEvent(new InventoryReportCreatedEvent(null, backendIds));
                        }
                    } else {
                        ErrorDialog errorDialog = new ErrorDialog(serversMessages.selectBackends());
                        errorDialog.center();
                    }
                }
            }
        });

        setAddConsoleClickHandler();

        // The layout adds the same handler to both radios, so switching in either direction
        // revalidates the button.
        layout.setChangeHandlerToNewDataRadio(new ValueChangeHandler<Boolean>() {
            @Override
            public void onValueChange(ValueChangeEvent event) {
                validateReportInput();
            }
        });

        layout.setGridSelectionHandler(new SelectionChangeEvent.Handler() {
            @Override
            public void onSelectionChange(SelectionChangeEvent event) {
                // Validation runs on a 100 ms Timer instead of inline, so it reads the selected
                // set after the current selection event has finished dispatching.
                Timer timer = new Timer() {
                    @Override
                    public void run() {
                        validateReportInput();
                    }
                };
                timer.schedule(100);
            }
        });
    }

    /**
     * Empty selection disables generate; "new data" enables it; "existing data" enables it only if
     * every selected backend has a last discovery run date. Example: two backends selected, one
     * never discovered, gives disabled under existing data and enabled under new data.
     */
    private void validateReportInput() {
        Collection<CBackend> selectedBackends = getSelectedBackends();
        if (selectedBackends.isEmpty()) {
            layout.setGenerateButtonEnabled(false);
        } else {
            if (!layout.isRetrieveNewData()) {
                boolean canRunWithOldData = true;
                for (CBackend backend : selectedBackends) {
                    if (backend.getLastDiscoveryRunDate() == null) {
                        canRunWithOldData = false;
                        break;
                    }
                }
                layout.setGenerateButtonEnabled(canRunWithOldData);
            } else {
                layout.setGenerateButtonEnabled(true);
            }
        }
    }

    /**
     * Forwards to addClickHandler, so each call adds another handler and does not replace the
     * previous one.
     */
    public void setCancelButtonHandler(ClickHandler clickHandler) {
        layout.setCancelButtonHandler(clickHandler);
    }

    /**
     * Each click builds a new TitledPopupPanel around the single injected BackendsManagementPanel,
     * which is given a null backend id and the create-form title. Its close button hides only that
     * new popup.
     */
    private void setAddConsoleClickHandler() {
        layout.setAddBackendButtonHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                final PopupPanel backendsFormPopup = new TitledPopupPanel();
                backendsManagementPanel.setCloseButtonHandler(new ClickHandler() {
                    @Override
                    public void onClick(ClickEvent event) {
                        backendsFormPopup.hide();
                    }
                });
                backendsFormPopup.setTitle(backendsMessages.backendCreateFormTitle());
                backendsManagementPanel.setBackendId(null);
                backendsFormPopup.setWidget(backendsManagementPanel
                        .asWidget());
                backendsFormPopup.center();


                //on backends updated - close the popup and reload the table
                eventBus.addHandler(BackendsUpdatedEvent.TYPE,
                        new BackendsUpdatedEvent.BackendsUpdatedEventHandler() {
                            @Override
                            public void onBackendsUpdated(BackendsUpdatedEvent event) {
                                backendsFormPopup.hide();
                                getPage();
                            }
                        });
            }
        });
    }

    /**
     * Routes the superclass's selection updates into the same validation as the radio and grid
     * handlers.
     */
    @Override
    protected void updateSelection() {
        validateReportInput();
    }

    @Override
    protected void createColumns() {
        // Each column config takes columnsConfiguration.size() as its index when it is built, so
        // the order of these calls sets the column positions: selection, name, tool, last
        // discovery.
        addSelectionColumn();
        createTextEllipsisColumn("name", backendsMessages.consolesNameColumn(), BACKENDS_NAME_COLUMN_SIZE, true, new Function<CBackend, String>() {
            @Override
            public String apply(CBackend backend) {
                return Strings.nullToEmpty(backend.getName());
            }
        });

        // The config's value provider gives the tool name as plain text, while the rendered column
        // value is an image URL. render reads the name again from the row.
        CColumnConfigurationImpl<CBackend> agentColumnConfig = new CColumnConfigurationImpl<>("tool", backendsMessages.toolColumn(), true, columnsConfiguration.size(), TOOL_COLUMN_SIZE);
        Function<CBackend, String> valueProvider = new Function<CBackend, String>() {
            @Override
            public String apply(CBackend input) {
                return input.getToolName();
            }
        };
        Column<CBackend, String> imageColumn = new Column<CBackend, String>(new TextCell() {
            @Override
            public void render(Cell.Context context, String value, SafeHtmlBuilder sb) {
                // The cast assumes that the row key is the CBackend object itself.
                CBackend backend = (CBackend) context.getKey();
                sb.appendHtmlConstant("<div class=\"cut_long_strings\" title=\"" + SafeHtmlUtils.htmlEscape(backend.getToolName()) + "\">");
                sb.appendHtmlConstant("<div class=\"package_agents icon_packages icon20\">");
                sb.appendHtmlConstant("<img alt=\"icon\" height=\"20\" src=\"" + value + "\" width=\"20\"/>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
                sb.appendEscaped(backend.getToolName());
                sb.appendHtmlConstant("</div>");
                sb.appendHtmlConstant("</div>");
            }
        }) {
            @Override
            public String getValue(CBackend object) {
                // Turns the tool's byte code into an Image and returns its URL, which render
                // places in the img src.
                return new Image(object.getToolByteCode()).getUrl();
            }
        };
        agentColumnConfig.setValueProvider(valueProvider);
        doAddColumn(agentColumnConfig, imageColumn, getDefaultFilterMenuHandler());

        // The date column uses DateFilterValuesMenuHandler instead of the default filter menu the
        // tool column uses.
        CColumnConfigurationImpl<CBackend> discoveryReportColumnConfig = new CColumnConfigurationImpl<>("lastDiscoveryRunDate", backendsMessages.discoveryReport(), true, columnsConfiguration.size(), DISCOVERY_REPORT_COLUMN_SIZE, DISCOVERY_REPORT_COLUMN_SIZE);
        Function<CBackend, String> discoveryReportDateFunction = new Function<CBackend, String>() {
            @Override
            public String apply(CBackend entry) {
                // If a backend has never been discovered and dateToString returns null, the cell
                // is blank instead of showing "null".
                return Strings.nullToEmpty(DateTimeUtils.dateToString(entry.getLastDiscoveryRunDate()));
            }
        };
        TextColumn<CBackend> discoveryReportDateColumn = new TextEllipsisColumn(
                discoveryReportDateFunction);
        discoveryReportColumnConfig.setValueProvider(discoveryReportDateFunction);
        doAddColumn(discoveryReportColumnConfig, discoveryReportDateColumn, new PageConfigurableTableController.DateFilterValuesMenuHandler());
    }

    //retrieve page of backends
    @Override
    protected void getPage() {
        // Fetches the page described by the current page query. On success it fills the table and
        // then asks the VMs table controller to resize its columns.
        libraryService.getBackends(getPageQuery(), new DefaultAsyncCallback<PageResult<CBackend>>() {
            @Override
            public void onSuccess(PageResult<CBackend> result) {
                updateContent(result);
                GinInjector.INSTANCE.getVmsTableController().resizeColumns();

            }
        });
    }

    /**
     * Hides and clears the popup through the VMs table controller, stops this table's refresh,
     * restarts the VMs table refresh and marks this tab inactive. It is the detach path and is
     * also public.
     */
    public void clearPopup() {
        GinInjector.INSTANCE.getVmsTableController().hideAndClearInventoryReportPopup();
        stopPeriodicRefresh();
        GinInjector.INSTANCE.getVmsTableController().startPeriodicRefresh();
        setActiveTab(false);
    }

    @Override
    protected String getDefaultSortColumn() {
        // Matches the "name" key given to the name column.
        return "name";
    }

    @Override
    public IsWidget getWidget() {
        return layout;
    }

    @Override
    protected SelectionModelLayout getLayout() {
        return layout;
    }

    /**
     * Read by both validateReportInput and the generate handler, so they always see the same
     * selection.
     */
    public Collection<CBackend> getSelectedBackends() {
        return (getSelectionModel()).getSelectedSet();
    }
}

/*
 * Runs the settings screen that lists discovery sources in a paged, sortable table and lets the
 * user add, edit, view, test, activate, deactivate and delete them. Every change goes through the
 * asynchronous service, and results come back in callbacks that update dialogs, the popup form or
 * row icons. Table rows are replaced only in onModelChanged, which the repository calls once
 * onStart has registered the controller and until onStop removes it. The fields discoverySource,
 * form and popup hold the state of the most recently opened popup. The add flow clears
 * discoverySource before opening the form, and the row edit and info flows set it from a
 * type-specific read.
 */
package com.branovia.vmanage.server.client.modules.settings.discoverysources;

import com.google.common.base.Strings;
import com.google.gwt.cell.client.AbstractSafeHtmlCell;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.SafeHtmlCell;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.ImageElement;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.Style;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.text.shared.SafeHtmlRenderer;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.ColumnSortEvent;
import com.google.gwt.user.cellview.client.IdentityColumn;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.view.client.ListDataProvider;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.management.discovery.gwt.entities.AbstractDiscoverySource;
import com.branovia.management.discovery.gwt.entities.CActiveDirectoryDiscoverySource;
import com.branovia.management.discovery.gwt.entities.CAmazonDiscoverySource;
import com.branovia.management.discovery.gwt.entities.CAzureResourceManagementDiscoverySource;
import com.branovia.management.discovery.gwt.entities.CDiscoverySource;
import com.branovia.management.discovery.gwt.entities.CVCenterDiscoverySource;
import com.branovia.management.discovery.gwt.entities.CWsusDiscoverySource;
import com.branovia.model.shared.ConnectionStatus;
import com.branovia.model.shared.DiscoverySourceType;
import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.vmanage.server.client.commons.BrowserEventUtils;
import com.branovia.vmanage.server.client.commons.CommonCssResources;
import com.branovia.vmanage.server.client.commons.CommonResources;
import com.branovia.vmanage.server.client.commons.CustomRpcRequestBuilder;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.controllers.BaseTableController;
import com.branovia.vmanage.server.client.controllers.DefaultAsyncCallback;
import com.branovia.vmanage.server.client.controllers.Permissions;
import com.branovia.vmanage.server.client.model.CantRemoveLinkedVcenterException;
import com.branovia.vmanage.server.client.model.CantRemoveVcenterWithActiveTasksException;
import com.branovia.vmanage.server.client.model.EndpointExistsException;
import com.branovia.vmanage.server.client.model.IPBusyException;
import com.branovia.vmanage.server.client.model.NameBusyException;
import com.branovia.vmanage.server.client.modules.settings.ActivatableController;
import com.branovia.vmanage.server.client.modules.settings.discoverysources.forms.DiscoverySourceFormContainer;
import com.branovia.vmanage.server.client.modules.settings.discoverysources.messages.DiscoverySourcesMessages;
import com.branovia.vmanage.server.client.modules.settings.discoverysources.services.DiscoverySourceGwtServiceAsync;
import com.branovia.vmanage.server.client.repository.DiscoverySourcesRepository;
import com.branovia.vmanage.server.client.repository.ModelChangeListener;
import com.branovia.vmanage.server.client.widgets.DecisionDialog;
import com.branovia.vmanage.server.client.widgets.ErrorDialog;
import com.branovia.vmanage.server.client.widgets.TitledPopupPanel;

import java.util.List;

/**
 * Only one instance exists, so discoverySource, form and popup track a single popup at a time
 * across the whole screen.
 */
@Singleton
public class DiscoverySourcesController extends BaseTableController<CDiscoverySource> implements
        ActivatableController, ModelChangeListener<List<CDiscoverySource>> {

    /**
     * Message bundles are fetched once from the static injector and shared by every render and
     * dialog in this class.
     */
    private static final DiscoverySourcesMessages discoverySourcesMessages = GinInjector.INSTANCE
            .getDiscoverySourcesMessages();
    private static final ManagerMessages commonsMessages = GinInjector.INSTANCE
            .getMessages();


    private final DiscoverySourcesLayout layout;
    private final DiscoverySourceGwtServiceAsync service;
    private final DiscoverySourcesTable table;
    /**
     * Backing list of the ListDataProvider. Changing it redraws the table, and the column sort
     * handler reorders this same list in place.
     */
    private final List<CDiscoverySource> list;
    private final DiscoverySourcesRepository discoverySourcesRepository;

    /**
     * The form of the most recently opened popup. Test results write to this field, so a late test
     * answer lands on whichever form was opened last.
     */
    private DiscoverySourceFormContainer form;
    /**
     * The last popup opened. Every save success callback hides this one.
     */
    private PopupPanel popup;
    /**
     * Null means add mode, which gives the "Add" title and allows validation after a test. Read
     * callbacks set it before opening the form, and onTestConnectionSuccess reads its read-mode
     * flag.
     */
    AbstractDiscoverySource discoverySource;

    /**
     * The injected table is both handed to the base class and kept locally. The list must be
     * captured before createColumns runs, because the sortable name column and the sort handler
     * both use it.
     */
    @Inject
    public DiscoverySourcesController(DiscoverySourcesLayout uLayout, final DiscoverySourcesTable uTable,
                                      final DiscoverySourceGwtServiceAsync service, DiscoverySourcesRepository discoverySourcesRepository) {
        super(uTable);
        this.service = service;
        this.layout = uLayout;
        this.table = uTable;
        this.discoverySourcesRepository = discoverySourcesRepository;

        ListDataProvider<CDiscoverySource> dataProvider = new ListDataProvider<CDiscoverySource>();
        dataProvider.addDataDisplay(table);
        list = dataProvider.getList();
        // At most 19 rows show per page.
        table.setPageSize(19);
        createColumns();
        configureButtonHandlers();
        table.addColumnSortHandler(new ColumnSortEvent.ListHandler<>(list));
        ((ServiceDefTarget) service).setRpcRequestBuilder(new CustomRpcRequestBuilder());
    }

    /**
     * Builds the columns in order: status icon, type icon, sortable name, and the actions column
     * when permitted.
     */
    private void createColumns() {
        StatusColumn statusColumn = new StatusColumn(new SafeHtmlCell());
        table.addColumn(statusColumn, discoverySourcesMessages.discoverySourceColumnStatus());
        table.setColumnWidth(statusColumn, 30.0, Style.Unit.PX);

        TypeColumn typeColumn = new TypeColumn(new SafeHtmlCell());
        table.addColumn(typeColumn, discoverySourcesMessages.discoverySourceColumnType());
        table.setColumnWidth(typeColumn, 30.0, Style.Unit.PX);

        // A null name is shown and sorted as an empty string, so the comparator never sees null.
        createSortableColumn(table, discoverySourcesMessages.discoverySourceColumnName(), list, discoverySource -> Strings.nullToEmpty(discoverySource.getName()));

        // Permission is checked once, at construction. Because the controller is a singleton, the
        // actions column stays present or absent for the controller's lifetime.
        if (Permissions.canManageServers()) {
            IdentityColumn<CDiscoverySource> actionsColumn = new IdentityColumn<>(new ActionsCell(new ActionsRenderer()));
            actionsColumn.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
            table.addColumn(actionsColumn, "");
        }
    }

    private void configureButtonHandlers() {
        // The add button starts the WSUS count lookup that leads to an empty form.
        layout.setAddButtonHandler((event) -> addNewDiscoverySourceForm());
    }

    /**
     * On confirmation, deactivates by name with the caller's callback, which flips the row icon on
     * success. Declining only hides the dialog.
     */
    private void deactivateDiscoverySource(final CDiscoverySource discoverySource, final DefaultAsyncCallback<Void> callback) {
        final DecisionDialog confirmDeactivate = new DecisionDialog(discoverySourcesMessages.deactivateSourceDecisionDialog());
        confirmDeactivate.setDecisionHandler(new DecisionDialog.Handler() {
            @Override
            public void onYes() {
                service.deactivate(discoverySource.getName(), callback);
            }

            @Override
            public void onNo() {
                confirmDeactivate.hide(true);
            }

        });
        confirmDeactivate.center();
    }

    /**
     * Mirrors deactivateDiscoverySource but calls activate. The local variable keeps the
     * deactivate name even though this dialog confirms activation.
     */
    private void activateDiscoverySource(final CDiscoverySource discoverySource, final DefaultAsyncCallback<Void> callback) {
        final DecisionDialog confirmDeactivate = new DecisionDialog(discoverySourcesMessages.activateSourceDecisionDialog());
        confirmDeactivate.setDecisionHandler(new DecisionDialog.Handler() {
            @Override
            public void onYes() {
                service.activate(discoverySource.getName(), callback);
            }

            @Override
            public void onNo() {
                confirmDeactivate.hide(true);
            }

        });
        confirmDeactivate.center();
    }

    /**
     * The flag picks the dialog text. With true, the message names the source and warns that
     * running tasks are cancelled. With false, the message is the fixed
     * removeDiscoverySourceWithVlink text.
     */
    protected void deleteDiscoverySource(final CDiscoverySource toDelete, final boolean shouldCheckIfExistVlink) {
        StringBuilder message = new StringBuilder();
        if (shouldCheckIfExistVlink) {
            message.append(commonsMessages.controllersAreYouSureToDelete())
                    .append(" ")
                    .append(toDelete.getName())
                    .append("? All running tasks will be cancelled!");
        } else {
            message.append(discoverySourcesMessages.removeDiscoverySourceWithVlink());
        }

        final DecisionDialog confirmDelete = new DecisionDialog(message.toString());

        confirmDelete.setDecisionHandler(new DecisionDialog.Handler() {

            @Override
            public void onYes() {
                // Deletion is by name. The table changes only when the repository later reports
                // the new model.
                service.delete(toDelete.getName(), new DefaultAsyncCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        confirmDelete.hide(true);
                    }

                    @Override
                    public void onFailureDo(Throwable caught) {
                        confirmDelete.hide(true);
                        // Re-asks with the alternate message. For example, the first delete fails
                        // with this exception, the second dialog appears, "yes" sends the same
                        // delete again, and another such failure shows the dialog again.
                        if (caught instanceof CantRemoveLinkedVcenterException) {
                            deleteDiscoverySource(toDelete, false);
                        } else if (caught instanceof CantRemoveVcenterWithActiveTasksException) {
                            // A source that still has active tasks gets a titled error dialog
                            // showing the server's message, with no retry.
                            final ErrorDialog ed = new ErrorDialog(discoverySourcesMessages.discoverySourceCantDeleteTitle(), caught.getMessage(), null);
                            ed.center();
                        } else {
                            // Any other failure falls back to the default handling inherited from
                            // DefaultAsyncCallback.
                            super.onFailureDefault(caught);
                        }
                    }
                });
            }

            @Override
            public void onNo() {
                confirmDelete.hide(true);
            }

        });
        confirmDelete.center();
    }

    /**
     * Asks the server how many WSUS sources exist and passes true to the form only when the count
     * is zero. For example, 0 gives true and 1 gives false. The Integer is unboxed for the
     * comparison.
     */
    public void addNewDiscoverySourceForm() {
        service.countByType(DiscoverySourceType.WSUS, new DefaultAsyncCallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                // Clearing this before opening makes the form start empty, titled "Add", and
                // eligible for validation after a test.
                discoverySource = null;
                editDiscoverySource(result == 0);
            }
        });
    }

    /**
     * Opens the loaded source with the info title. The constant true fills the same constructor
     * slot that editDiscoverySource uses for addWSUS.
     */
    private void discoverySourceInfo() {
        form = new DiscoverySourceFormContainer(discoverySource, true);
        String title = discoverySourcesMessages.discoverySourceFormTitleInfo();
        createPopup(form, title);
    }

    /**
     * The title is "Add" when no source is loaded and "Edit" otherwise. The loaded source and flag
     * go straight to the form constructor.
     */
    protected void editDiscoverySource(boolean addWSUS) {
        form = new DiscoverySourceFormContainer(discoverySource, addWSUS);
        String title = discoverySourcesMessages.discoverySourceFormTitleAdd();
        if (discoverySource != null) {
            title = discoverySourcesMessages.discoverySourceFormTitleEdit();
        }
        createPopup(form, title);
    }

    /**
     * A new popup is created on every call. Inside the handler, `form` refers to this parameter,
     * not the field, so onTest clears status on the popup's own form.
     */
    private void createPopup(DiscoverySourceFormContainer form, String title) {
        popup = new TitledPopupPanel(title);
        popup.setWidget(form);
        form.setHadler(new DiscoverySourceFormContainer.Handler() {

            @Override
            public void onTest(AbstractDiscoverySource abstractDiscoverySource, boolean withoutPassword) {
                // Clears the previous result before the request goes out, so a stale OK or ERROR
                // is not shown while waiting.
                form.updateConnectionStatus(null, null);
                testConnection(abstractDiscoverySource, withoutPassword);
            }

            @Override
            public void onSave(AbstractDiscoverySource abstractDiscoverySource) {
                // Save is started from the form's own callback. The popup stays open until a save
                // success hides it.
                saveDiscoverySource(abstractDiscoverySource);
            }

            @Override
            public void onCancel() {
                popup.hide();
            }
        });
        // Sets the same form as the popup's widget a second time, now after the handler is
        // attached.
        popup.setWidget(form);
        CommonCssResources css = CommonResources.INSTANCE.css();
        // Replaces the standard popup style with the clean one and adds the v_window class before
        // centering.
        popup.removeStyleName(css.standardPopup());
        popup.addStyleName(css.cleanPopup());
        popup.addStyleName("v_window");
        popup.center();
    }

    /**
     * Dispatches on the declared type, which must agree with the runtime class or the cast throws
     * ClassCastException. A type with no case throws UnsupportedOperationException.
     */
    private void saveDiscoverySource(AbstractDiscoverySource abstractDiscoverySource) {
        switch (abstractDiscoverySource.getDiscoverySourceType()) {
            case AMAZON_EC2:
                saveAmazon((CAmazonDiscoverySource) abstractDiscoverySource);
                break;
            case VSPHERE:
                saveVcenter((CVCenterDiscoverySource) abstractDiscoverySource);
                break;
            case ARM:
                saveAzureResourceManagement((CAzureResourceManagementDiscoverySource) abstractDiscoverySource);
                break;
            case AD:
                saveActiveDirectory((CActiveDirectoryDiscoverySource) abstractDiscoverySource);
                break;
            case WSUS:
                saveWsusServer((CWsusDiscoverySource) abstractDiscoverySource);
                break;
            default:
                throw new UnsupportedOperationException("Unknown discovery source type:" + abstractDiscoverySource.getDiscoverySourceType());
        }
    }

    /**
     * The save methods differ only in parameter type. Each sends createOrUpdate, routes failures
     * through handleSaveFailure, and hides the popup before the inherited success handling.
     */
    private void saveActiveDirectory(CActiveDirectoryDiscoverySource discoverySource) {
        service.createOrUpdate(discoverySource, new DefaultAsyncCallback<Void>() {
            @Override
            public void onFailureDo(Throwable caught) {
                handleSaveFailure(this, caught);
            }

            @Override
            public void onSuccess(Void result) {
                // The popup is hidden only on success, so on failure the form stays open with the
                // user's input intact.
                popup.hide();
                super.onSuccess(result);
            }
        });
    }

    private void saveWsusServer(CWsusDiscoverySource discoverySource) {
        service.createOrUpdate(discoverySource, new DefaultAsyncCallback<Void>() {
            @Override
            public void onFailureDo(Throwable caught) {
                handleSaveFailure(this, caught);
            }

            @Override
            public void onSuccess(Void result) {
                popup.hide();
                super.onSuccess(result);
            }
        });
    }

    private void saveAzureResourceManagement(CAzureResourceManagementDiscoverySource discoverySource) {
        service.createOrUpdate(discoverySource, new DefaultAsyncCallback<Void>() {
            @Override
            public void onFailureDo(Throwable caught) {
                handleSaveFailure(this, caught);
            }

            @Override
            public void onSuccess(Void result) {
                popup.hide();
                super.onSuccess(result);
            }
        });
    }

    private void saveAmazon(CAmazonDiscoverySource discoverySource) {
        service.createOrUpdate(discoverySource, new DefaultAsyncCallback<Void>() {
            @Override
            public void onFailureDo(Throwable caught) {
                handleSaveFailure(this, caught);
            }

            @Override
            public void onSuccess(Void result) {
                popup.hide();
                super.onSuccess(result);
            }
        });
    }

    private void saveVcenter(CVCenterDiscoverySource discoverySource) {
        service.createOrUpdate(discoverySource, new DefaultAsyncCallback<Void>() {
            @Override
            public void onFailureDo(Throwable caught) {
                handleSaveFailure(this, caught);
            }

            @Override
            public void onSuccess(Void result) {
                popup.hide();
                super.onSuccess(result);
            }
        });
    }

    /**
     * Branch order matters. RuntimeException is tested first, so any runtime exception shows its
     * own message before the later checks are reached. NameBusyException shows a fixed host-busy
     * text, while the IP and endpoint cases show the server's message. Everything else goes to the
     * callback's default handling.
     */
    private void handleSaveFailure(DefaultAsyncCallback<Void> defaultAsyncCallback, Throwable caught) {
        if (caught instanceof RuntimeException) {
            ErrorDialog dialog = new ErrorDialog(caught.getMessage());
            dialog.center();
        } else if (caught instanceof NameBusyException) {
            ErrorDialog dialog = new ErrorDialog(discoverySourcesMessages.discoverySourceHostBusyWarning());
            dialog.center();
        } else if (caught instanceof IPBusyException) {
            ErrorDialog dialog = new ErrorDialog(caught.getMessage());
            dialog.center();
        } else if (caught instanceof EndpointExistsException) {
            ErrorDialog dialog = new ErrorDialog(caught.getMessage());
            dialog.center();
        } else {
            defaultAsyncCallback.onFailureDefault(caught);
        }
    }

    /**
     * With withoutPassword set, only the stored id is sent, so the server tests with its saved
     * credentials. Otherwise the whole entity from the form is sent through a type-specific call,
     * with the same cast and unknown-type rules as saving.
     */
    private void testConnection(AbstractDiscoverySource abstractDiscoverySource, boolean withoutPassword) {
        if (withoutPassword) {
            testConnectionWithoutPassword(abstractDiscoverySource.getId());
        } else {
            switch (abstractDiscoverySource.getDiscoverySourceType()) {
                case AMAZON_EC2:
                    testAmazonConnection((CAmazonDiscoverySource) abstractDiscoverySource);
                    break;
                case VSPHERE:
                    testVcenterConnection((CVCenterDiscoverySource) abstractDiscoverySource);
                    break;
                case ARM:
                    testAzureResourceManagementConnection((CAzureResourceManagementDiscoverySource) abstractDiscoverySource);
                    break;
                case AD:
                    testActiveDirectoryConnection((CActiveDirectoryDiscoverySource) abstractDiscoverySource);
                    break;
                case WSUS:
                    testWsusConnection((CWsusDiscoverySource) abstractDiscoverySource);
                    break;
                default:
                    throw new UnsupportedOperationException("Unknown discovery source type:" + abstractDiscoverySource.getDiscoverySourceType());
            }
        }
    }

    /**
     * Uses the same success and failure handlers as the entity-based tests. Only the id goes to
     * the server.
     */
    private void testConnectionWithoutPassword(Long id) {
        service.testConnection(id, new DefaultAsyncCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                onTestConnectionSuccess();
            }

            @Override
            public void onFailureDo(Throwable caught) {
                handleTestConnectionFailure(this, caught);
            }
        });
    }

    /**
     * Like each typed test method, sends the form's current entity and funnels both outcomes into
     * the shared handlers.
     */
    private void testVcenterConnection(CVCenterDiscoverySource discoverySource) {
        service.testConnection(discoverySource, new DefaultAsyncCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                onTestConnectionSuccess();
            }

            @Override
            public void onFailureDo(Throwable caught) {
                handleTestConnectionFailure(this, caught);
            }
        });
    }

    /**
     * Clears the form's validated flag on every failure before deciding how to report it. A
     * runtime exception becomes an inline ERROR status with its message. Other failures use the
     * callback's default handling.
     */
    private void handleTestConnectionFailure(DefaultAsyncCallback<Void> defaultAsyncCallback, Throwable caught) {
        form.setValidated(false);
        if (caught instanceof RuntimeException) {
            form.updateConnectionStatus(ConnectionStatus.ERROR, caught.getMessage());
        } else {
            defaultAsyncCallback.onFailureDefault(caught);
        }
    }

    private void testAmazonConnection(CAmazonDiscoverySource discoverySource) {
        service.testConnection(discoverySource, new DefaultAsyncCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                onTestConnectionSuccess();
            }

            @Override
            public void onFailureDo(Throwable caught) {
                handleTestConnectionFailure(this, caught);
            }
        });
    }

    private void testAzureResourceManagementConnection(CAzureResourceManagementDiscoverySource discoverySource) {
        service.testConnection(discoverySource, new DefaultAsyncCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                onTestConnectionSuccess();
            }

            @Override
            public void onFailureDo(Throwable caught) {
                handleTestConnectionFailure(this, caught);
            }
        });
    }

    private void testActiveDirectoryConnection(CActiveDirectoryDiscoverySource discoverySource) {
        service.testConnection(discoverySource, new DefaultAsyncCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                onTestConnectionSuccess();
            }

            @Override
            public void onFailureDo(Throwable caught) {
                handleTestConnectionFailure(this, caught);
            }
        });
    }

    private void testWsusConnection(CWsusDiscoverySource discoverySource) {
        service.testConnection(discoverySource, new DefaultAsyncCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                onTestConnectionSuccess();
            }

            @Override
            public void onFailureDo(Throwable caught) {
                handleTestConnectionFailure(this, caught);
            }
        });
    }

    /**
     * Always shows OK, but sets validated only in add mode or when the loaded source is not in
     * read mode. For example, a WSUS source opened for info has read mode set, so a successful
     * test there leaves validation unchanged.
     */
    private void onTestConnectionSuccess() {
        form.updateConnectionStatus(ConnectionStatus.OK, null);
        if (discoverySource == null || !discoverySource.isReadMode()) {
            form.setValidated(true);
        }
    }


    /**
     * Called by the repository while this controller is registered. The base class's updateList
     * refreshes the backing list and table from the new model.
     */
    @Override
    public void onModelChanged(List<CDiscoverySource> model, RefreshEventDetails refreshEventDetails) {
        updateList(list, table, model);
    }


    /**
     * The layout is the screen's root widget. The table and add button handler are attached to it
     * elsewhere.
     */
    @Override
    public IsWidget getWidget() {
        return layout;
    }

    /**
     * Renders a status icon inside a div. The icon's id comes from the escaped name, and its
     * tooltip is the escaped error message. When the status has no image, only the empty div is
     * emitted.
     */
    private class StatusColumn extends Column<CDiscoverySource, SafeHtml> {
        public StatusColumn(Cell<SafeHtml> cell) {
            super(cell);
        }

        @Override
        public SafeHtml getValue(CDiscoverySource discoverySource) {
            SafeHtmlBuilder builder = new SafeHtmlBuilder();
            builder.appendHtmlConstant("<div class=\"image_column\">");
            // The name is HTML-escaped before joining the id. For example, "a<b" yields
            // "settingsTab_discoverySource_status_a&lt;b".
            String id = "settingsTab_discoverySource_status_" + SafeHtmlUtils.htmlEscape(Strings.nullToEmpty(discoverySource.getName()));
            String img = getStatusImageUrl(discoverySource.getConnectionStatus());
            if (!Strings.isNullOrEmpty(img)) {
                // A null error message becomes an empty tooltip rather than the text "null".
                String errorMsg = discoverySource.getErrorMsg() != null ? SafeHtmlUtils.htmlEscape(discoverySource.getErrorMsg()) : "";
                builder.appendHtmlConstant("<img id=\"" + id + "\" src=" + img + " title=\"" + errorMsg + "\" />");
            }
            builder.appendHtmlConstant("</div>");
            return builder.toSafeHtml();
        }
    }

    /**
     * Shows a 20x20 icon for the source type, or an empty div when the type has no image.
     */
    private class TypeColumn extends Column<CDiscoverySource, SafeHtml> {
        public TypeColumn(Cell<SafeHtml> cell) {
            super(cell);
        }

        @Override
        public SafeHtml getValue(CDiscoverySource center) {
            SafeHtmlBuilder builder = new SafeHtmlBuilder();
            builder.appendHtmlConstant("<div class=\"image_column_left\">");
            String img = getTypeImageUrl(center.getType());
            if (!Strings.isNullOrEmpty(img)) {
                builder.appendHtmlConstant("<img width=\"20\" height=\"20\" src=" + img + " />");
            }
            builder.appendHtmlConstant("</div>");
            return builder.toSafeHtml();
        }
    }

    /**
     * The status must be non-null, because switching on a null enum throws NullPointerException. A
     * status without a case maps to "", which the column treats as "no icon".
     */
    private String getStatusImageUrl(ConnectionStatus status) {
        switch (status) {
            case OK:
                return "style/ok.png";
            case ERROR:
                return "style/bad.png";
            case UNKNOWN:
                return "style/statusUnknown.gif";
            case DEACTIVATED:
                return "style/deactivated.png";
            case RUNNING_WITH_ERRORS:
                return "style/alert-icon.png";
            default:
                return "";
        }
    }

    /**
     * Same contract as getStatusImageUrl: a null type throws, and an unmapped type gives "" and no
     * icon.
     */
    private String getTypeImageUrl(DiscoverySourceType type) {
        switch (type) {
            case AMAZON_EC2:
                return "style/icons/icon_aws.png";
            case VSPHERE:
                return "style/icons/icon_vmware.png";
            case ARM:
                return "style/icons/icon_azure.png";
            case AD:
                return "style/icons/icon_ad.png";
            case WSUS:
                return "style/icons/icon_wsus_alt.png";
            default:
                return "";
        }
    }

    // Custom Cell used for rendering actions buttons

    private class ActionsCell extends AbstractSafeHtmlCell<CDiscoverySource> {

        /**
         * Registers for click and keydown, so onBrowserEvent receives both event types for this
         * cell.
         */
        public ActionsCell(SafeHtmlRenderer<CDiscoverySource> renderer) {
            super(renderer, "click", "keydown");
        }

        /**
         * Writes the renderer's HTML unchanged, and nothing when the renderer returned null.
         */
        @Override
        protected void render(Context context, SafeHtml data, SafeHtmlBuilder sb) {
            if (data != null) {
                sb.append(data);
            }
        }

        /**
         * Picks the action from the clicked image's src, tested in order: edit or eye, then
         * delete, then the two toggles. For example, "style/icons30/delete_cropped.png" matches
         * "delete", and "de-activate" does not contain "delete". Each toggle runs only if the
         * row's current status agrees, so a click on a stale icon does nothing.
         */
        @Override
        public void onBrowserEvent(Context context, Element parent, final CDiscoverySource discoverySource, NativeEvent event,
                                   ValueUpdater<CDiscoverySource> valueUpdater) {
            super.onBrowserEvent(context, parent, discoverySource, event, valueUpdater);
            // Acts only when BrowserEventUtils accepts the event. Other keydown or click events
            // are left to the superclass handling above.
            if (BrowserEventUtils.getInstance().isEventClickedElement(event)) {
                Element el = Element.as(event.getEventTarget());
                if ("img".equalsIgnoreCase(el.getTagName())) {
                    ImageElement e = ImageElement.as(el);
                    if (e.getSrc().contains("edit") || e.getSrc().contains("eye")) {
                        // Loads the full entity by id and type before opening it, because the
                        // table row is a CDiscoverySource rather than the typed entity the form
                        // needs.
                        getDiscoverysourceByNameAndType(discoverySource.getId(), discoverySource.getType());
                    } else if (e.getSrc().contains("delete")) {
                        deleteDiscoverySource(discoverySource, true);
                    } else if (e.getSrc().contains("de-activate") && isActivated(discoverySource)) {
                        deactivateDiscoverySource(discoverySource, replaceIconCallback(e, "de-activate"));
                    } else if (e.getSrc().contains("re-activate") && !isActivated(discoverySource)) {
                        activateDiscoverySource(discoverySource, replaceIconCallback(e, "re-activate"));
                    }
                }
            }
        }

        /**
         * After a successful call, flips the image in place without re-rendering the row. For
         * example, ".../de-activate.png" becomes ".../re-activate.png", so the next click matches
         * the other branch.
         */
        private DefaultAsyncCallback<Void> replaceIconCallback(final ImageElement e, final String from) {
            String to = from.equals("de-activate") ? "re-activate" : "de-activate";
            return new DefaultAsyncCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    e.setSrc(e.getSrc().replace(from, to));
                }
            };
        }
    }

    /**
     * Produces the HTML for each row's action icons. onBrowserEvent depends on the image file
     * names chosen here.
     */
    private class ActionsRenderer implements SafeHtmlRenderer<CDiscoverySource> {

        @Override
        public SafeHtml render(CDiscoverySource discoverySource) {
            SafeHtmlBuilder sb = new SafeHtmlBuilder();
            // The escaped name makes each icon id unique per row, for example
            // "_discoverysource_vc1" for a source named vc1.
            String ID_SUFFIX = "_discoverysource_" + SafeHtmlUtils.htmlEscape(Strings.nullToEmpty(discoverySource.getName()));
            boolean activated = isActivated(discoverySource);
            // An active source shows the "de-activate" image and an inactive one shows
            // "re-activate". These are exactly the substrings the click handler and
            // replaceIconCallback look for.
            String imageName = (activated ? "de" : "re") + "-activate";
            String actionTitle = activated ? commonsMessages.baseEnableDiscoverySource() : commonsMessages.baseDisableDiscoverySource();
            sb.appendHtmlConstant("<div>");
            // The toggle icon is 36x18 and the other icons are 16x16.
            sb.appendHtmlConstant(renderActionIcon(actionTitle, 36, 18, ID_SUFFIX, imageName));
            // WSUS rows get the "eye" icon instead of "edit". Both lead to the same read call, and
            // the WSUS branch there opens the info view.
            boolean isWsus = discoverySource.getType() == DiscoverySourceType.WSUS;
            if (isWsus) {
                sb.appendHtmlConstant(renderActionIcon(commonsMessages.baseInfo(), 16, 16, ID_SUFFIX, "eye"));
            } else {
                sb.appendHtmlConstant(renderActionIcon(commonsMessages.baseEdit(), 16, 16, ID_SUFFIX, "edit"));
            }
            sb.appendHtmlConstant(renderActionIcon(commonsMessages.baseDelete(), 16, 16, ID_SUFFIX, "delete_cropped"));
            sb.appendHtmlConstant("</div>");
            return sb.toSafeHtml();
        }

        /**
         * Builds raw HTML by string concatenation. The id is the lowercased title plus the suffix,
         * for example "Edit" and "_discoverysource_vc1" give "edit_discoverysource_vc1" with src
         * "style/icons30/edit.png".
         */
        private String renderActionIcon(String actionTitle, int width, int height, String idSuffix, String imageName) {
            return "<div style=\"display: inline-block; margin-left: 10px;\">"
                    + "<a title=\"" + actionTitle + "\">"
                    + "<img src=\"style/icons30/" + imageName + ".png\" alt=\"" + actionTitle + "\" height=\"" + height + "\" width=\"" + width
                    + "\" id=\"" + actionTitle.toLowerCase() + idSuffix + "\" title=\"" + actionTitle + "\"/></a></div>";
        }

        /**
         * Lets the renderer write into an existing builder by appending the standalone render
         * result.
         */
        @Override
        public void render(CDiscoverySource object, SafeHtmlBuilder builder) {
            builder.append(render(object));
        }

    }

    /**
     * Any status other than DEACTIVATED counts as active. A null status does too, because equals
     * on the constant returns false for null.
     */
    private boolean isActivated(CDiscoverySource discoverySource) {
        return !ConnectionStatus.DEACTIVATED.equals(discoverySource.getConnectionStatus());
    }

    /**
     * Non-WSUS types open the edit form with true for addWSUS. WSUS opens a read-mode info view
     * instead. An unknown type throws before any request is sent.
     */
    private void getDiscoverysourceByNameAndType(Long id, DiscoverySourceType type) {

        switch (type) {
            case AMAZON_EC2:
                service.readAmazonById(id, new DefaultAsyncCallback<CAmazonDiscoverySource>() {
                    @Override
                    public void onSuccess(CAmazonDiscoverySource result) {
                        // The loaded entity becomes the shared discoverySource, so
                        // editDiscoverySource picks the Edit title and the form is prefilled.
                        discoverySource = result;
                        editDiscoverySource(true);
                    }
                });
                break;
            case VSPHERE:
                service.readVCenterById(id, new DefaultAsyncCallback<CVCenterDiscoverySource>() {
                    @Override
                    public void onSuccess(CVCenterDiscoverySource result) {
                        discoverySource = result;
                        editDiscoverySource(true);
                    }
                });
                break;
            case ARM:
                service.readAzureResourceManagementById(id, new DefaultAsyncCallback<CAzureResourceManagementDiscoverySource>() {
                    @Override
                    public void onSuccess(CAzureResourceManagementDiscoverySource result) {
                        discoverySource = result;
                        editDiscoverySource(true);
                    }
                });
                break;
            case AD:
                service.readActiveDirectoryById(id, new DefaultAsyncCallback<CActiveDirectoryDiscoverySource>() {
                    @Override
                    public void onSuccess(CActiveDirectoryDiscoverySource result) {
                        discoverySource = result;
                        editDiscoverySource(true);
                    }
                });
                break;
            case WSUS:
                service.readWsusServerById(id, new DefaultAsyncCallback<CWsusDiscoverySource>() {
                    @Override
                    public void onSuccess(CWsusDiscoverySource result) {
                        discoverySource = result;
                        // Read mode is set before the popup opens, so a later successful test will
                        // not mark the form as validated.
                        discoverySource.setReadMode(true);
                        discoverySourceInfo();
                    }
                });
                break;
            default:
                throw new UnsupportedOperationException("Unknown discovery source type: " + type);
        }
    }

    /**
     * Returns the form of the last opened popup, or null if none has been opened yet.
     */
    public DiscoverySourceFormContainer getForm() {
        return form;
    }

    /**
     * Removing the listener stops onModelChanged, so the table no longer follows repository
     * changes while the screen is inactive.
     */
    @Override
    public void onStop() {
        discoverySourcesRepository.removeListener(this);
    }

    @Override
    public void onStart() {
        // Registering starts repository notifications. The table is filled only once the
        // repository calls onModelChanged.
        discoverySourcesRepository.addListener(this);
    }

}

/*
 * Builds the management packages screen from its UiBinder template. The screen holds the table and
 * pager supplied through setTable, toolbar anchors for adding, exporting and table settings, a
 * discovery script panel and a grouping checkbox. init must run after setTable, because the
 * provided fields are read when the template is created; it then sets visibility from permissions
 * and wires the handlers. Clicks go to a single Handler and are dropped while no handler is set or
 * the anchor is disabled. The checkbox value is what isManagementToolGroupped reports.
 */
package com.branovia.vmanage.server.client.modules.library.managementpackages;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.cellview.client.AbstractPager;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagementToolGroupLayout;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.controllers.Permissions;
import com.branovia.vmanage.server.client.controllers.PrettyTooltipComponent;
import com.branovia.vmanage.server.client.widgets.BranoviaPager;
import com.branovia.vmanage.server.client.widgets.MainLayout;

@Singleton
public class ManagementPackagesLayout extends Composite implements
		ManagementToolGroupLayout {

	/**
	 * Supplies the localized tooltip text for the table settings anchor.
	 */
	private ManagerMessages managerMessages = GinInjector.INSTANCE.getMessages();

    private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

    /**
     * Provided fields are not created by UiBinder, so setTable must assign them before init.
     */
    @UiField(provided = true)
    ManagementPackagesTable table;

    @UiField(provided = true)
    BranoviaPager branoviaPager;

    @UiField
    Anchor addServiceButton;

    @UiField
    HTMLPanel discoveryScriptButton;

    @UiField
    Anchor exportButton;

    @UiField
    Anchor tableSettingsButton;

    @UiField
    Label infoMessage;
    
    @UiField
    CheckBox groupServices;    

    private PrettyTooltipComponent prettyTooltipComponent;
    /**
     * Receiver for all toolbar actions. It is null until init, which makes every click handler a
     * no-op.
     */
    private Handler handler;

    public static final String MANAGEMENT_PACKAGES_TABLE = "libraryTab_ManagementPackagesTable_";

    @Inject
    public ManagementPackagesLayout(final PrettyTooltipComponent prettyTooltipComponent) {
        this.prettyTooltipComponent = prettyTooltipComponent;
    }

    /**
     * createAndBindUi must come first, since the UiField anchors and checkbox are null until then.
     * The add anchor is shown only when the user may manage both agents and the library; the
     * discovery panel is shown only to admins. Grouping starts checked, and setValue without the
     * event flag fires no change event.
     */
    public void init(Handler handler) {
        initWidget(uiBinder.createAndBindUi(this));
        this.handler = handler;
        addServiceButton.setVisible(Permissions.canManageAnAgent() && Permissions.canManageLibrary());
        discoveryScriptButton.setVisible(Permissions.isAdminUser());
        groupServices.setValue(true);
        setHandlers();
        setDebugIds();
    }
    
    @UiHandler("groupServices")
    protected void handleGroupServicesClick(final ClickEvent e)
    {
    	if (handler != null)
        {
    		handler.onGroupServices();
        }
    }

    /**
     * The isEnabled check makes a disabled anchor ignore clicks; the export and table settings
     * handlers follow the same pattern.
     */
    @UiHandler("addServiceButton")
    protected void handleNewPackageButtonClick(ClickEvent event) {
        if (handler != null && addServiceButton.isEnabled()) {
            handler.onAddClick();
        }
    }

    @UiHandler("exportButton")
    protected void handleExportButtonClick(ClickEvent event) {
        if (handler != null && exportButton.isEnabled()) {
            handler.onExportClick();
        }
    }

    @UiHandler("tableSettingsButton")
    protected void handleTableSettingsButtonClick(ClickEvent event) {
        if (handler != null && tableSettingsButton.isEnabled()) {
            handler.onTableSettingsClick();
        }
    }

    /**
     * Must be called before init so the template receives these instances.
     */
    public void setTable(ManagementPackagesTable table, BranoviaPager pager) {
        this.table = table;
        this.branoviaPager = pager;
    }

    public ManagementPackagesTable getTable() {
        return table;
    }

    public AbstractPager getPager() {
        return branoviaPager;
    }

    /**
     * Callbacks the owning controller implements; onDiscoveryFileClick receives the discovery
     * panel widget itself.
     */
    public static interface Handler {

        void onAddClick();

        void onDiscoveryFileClick(Widget discoveryFileWidget);

        void onExportClick();

        void onTableSettingsClick();
        
        void onGroupServices();
    }

    interface MyUiBinder extends UiBinder<Widget, ManagementPackagesLayout> {
    }
    
    /**
     * Reads the checkbox each time, so the answer changes as soon as the user toggles it;
     * ServiceGroupCell asks this when rendering plain rows.
     */
    @Override
    public boolean isManagementToolGroupped()
    {
    	return groupServices.getValue();
    }
    
    private void setHandlers() {
        tableSettingsButton.addMouseOverHandler(new MouseOverHandler() {
            @Override
            public void onMouseOver(MouseOverEvent event) {
                prettyTooltipComponent.showSimplePopup(managerMessages.columnSettingsTooltip(), event.getClientX(), event.getClientY(), true);
            }
        });

        tableSettingsButton.addMouseOutHandler(new MouseOutHandler() {
            @Override
            public void onMouseOut(MouseOutEvent event) {
                prettyTooltipComponent.hidePopup();
            }
        });

        // HTMLPanel has no click handler method of its own, so the click is attached as a DOM
        // handler.
        discoveryScriptButton.addDomHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent clickEvent) {
                if (handler != null) {
                    handler.onDiscoveryFileClick(discoveryScriptButton);
                }
            }
        }, ClickEvent.getType());
    }

    /**
     * The literal ids share the MANAGEMENT_PACKAGES_TABLE prefix.
     */
    private void setDebugIds() {
        MainLayout.setDebugId(addServiceButton, "libraryTab_ManagementPackagesTable_addServiceButton");
        MainLayout.setDebugId(discoveryScriptButton, "libraryTab_ManagementPackagesTable_discoveryScriptButton");
        MainLayout.setDebugId(exportButton, "libraryTab_ManagementPackagesTable_exportButton");
        MainLayout.setDebugId(tableSettingsButton, "libraryTab_ManagementPackagesTable_tableSettingsButton");
    }
}

/*
 * Builds the policies tab from UiBinder, with the rule table, pager, edit, export and
 * table-settings buttons and a grouping checkbox. Each click goes to the Handler that
 * PolicyBranoviaController sets, and the table-settings button shows a tooltip on hover.
 * isManagementToolGroupped reports the checkbox so the controller knows whether to show group
 * rows. The controller calls setTable before init, and init creates the widgets that
 * setEnabledEditButton and the handlers use.
 */
package com.branovia.vmanage.server.client.modules.policy.branovia;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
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
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagementToolGroupLayout;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.controllers.Permissions;
import com.branovia.vmanage.server.client.controllers.PrettyTooltipComponent;
import com.branovia.vmanage.server.client.widgets.MainLayout;

@Singleton
public class PolicyBranoviaLayout extends Composite implements ManagementToolGroupLayout {
    /**
     * Source of the tooltip text for the table-settings button.
     */
    private ManagerMessages messages = GinInjector.INSTANCE.getMessages();
    @UiField(provided = true)
    PolicyBranoviaTable table;

    @UiField(provided = true)
    AbstractPager pager;

    @UiField
    Anchor editButton;

    @UiField
    CheckBox groupRules;

    @UiField
    Anchor exportButton;

    @UiField
    Anchor tableSettingsButton;

    private PrettyTooltipComponent prettyTooltipComponent;

    private Handler handler;

    private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

    interface MyUiBinder extends UiBinder<Widget, PolicyBranoviaLayout> {
    }

    public interface Handler {

        void onEdit(Widget button);

        void onGroupRules();

        void onTableSettings(Widget button);

        void onExport();
    }

    /**
     * Stores only the tooltip component; no widget exists until init.
     */
    @Inject
    public PolicyBranoviaLayout(final PrettyTooltipComponent prettyTooltipComponent) {
        this.prettyTooltipComponent = prettyTooltipComponent;
    }

    public void init() {
        // The provided table and pager fields must already be set by setTable.
        initWidget(uiBinder.createAndBindUi(this));
        // The edit button is visible only when the user can edit all rules or manage rules, and
        // can also manage an agent. For example, canManageRules true with canManageAnAgent false
        // hides it.
        editButton.setVisible((Permissions.canEditAllRules() || Permissions.canManageRules()) && Permissions.canManageAnAgent());

        tableSettingsButton.addMouseOverHandler(new MouseOverHandler() {
            @Override
            public void onMouseOver(MouseOverEvent event) {
                // The popup is placed at the mouse position of the hover event.
                prettyTooltipComponent.showSimplePopup(messages.columnSettingsTooltip(), event.getClientX(), event.getClientY(), true);
            }
        });
        tableSettingsButton.addMouseOutHandler(new MouseOutHandler() {
            @Override
            public void onMouseOut(MouseOutEvent event) {
                prettyTooltipComponent.hidePopup();
            }
        });
        // Grouping starts switched on, so the first rebuild shows group rows.
        groupRules.setValue(true);
        setDebugIds();
    }

    private void setDebugIds() {
        MainLayout.setDebugId(editButton, PolicyBranoviaCommonController.POLICY_TAB_POLICIES_TABLE_ID + "editButton");
        MainLayout.setDebugId(exportButton, PolicyBranoviaCommonController.POLICY_TAB_POLICIES_TABLE_ID + "exportButton");
        MainLayout.setDebugId(tableSettingsButton, PolicyBranoviaCommonController.POLICY_TAB_POLICIES_TABLE_ID + "tableSettingsButton");
    }

    @UiHandler("editButton")
    void handleCancelClick(final ClickEvent e) {
        if (handler != null && editButton.isEnabled()) {
            handler.onEdit(editButton);
        }
    }

    @UiHandler("groupRules")
    void handleGroupRulesClick(final ClickEvent e) {
        if (handler != null) {
            handler.onGroupRules();
        }
    }

    @UiHandler("exportButton")
    protected void handleExportButtonClick(ClickEvent event) {
        if (handler != null && exportButton.isEnabled()) {
            handler.onExport();
        }
    }

    @UiHandler("tableSettingsButton")
    void handleTableSettingsClick(final ClickEvent e) {
        if (handler != null && tableSettingsButton.isEnabled()) {
            // The button is passed to the handler, although the controller's onTableSettings does
            // not use it.
            handler.onTableSettings(tableSettingsButton);
        }
    }

    public void setTable(PolicyBranoviaTable table, AbstractPager pager) {
        this.table = table;
        this.pager = pager;
    }

    public void setHandler(final Handler handler) {
        this.handler = handler;
    }

    /**
     * The v_but_grey style greys the button out while it is disabled and is removed again when it
     * is enabled.
     */
    public void setEnabledEditButton(boolean enabled) {
        editButton.setEnabled(enabled);
        if (enabled) {
            editButton.removeStyleName("v_but_grey");
        } else {
            editButton.addStyleName("v_but_grey");
        }
    }

    @Override
    public boolean isManagementToolGroupped() {
        // Read by doUpdateTableContent on every rebuild to choose between group rows and the flat
        // list.
        return groupRules.getValue();
    }
}

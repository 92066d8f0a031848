/*
 * Composite view of the logs tab, bound from a UiBinder template. Its table and pager come from
 * the controller through setElements, and must be set before init because those fields are marked
 * provided. init binds the template, which creates the three anchors, so the handler setters work
 * only after it. init also adds the settings tooltip, shows the alerts button only to users with
 * settings permission, and sets debug ids.
 */
package com.branovia.vmanage.server.client.modules.logs;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.controllers.Permissions;
import com.branovia.vmanage.server.client.controllers.PrettyTooltipComponent;
import com.branovia.vmanage.server.client.widgets.BranoviaPager;
import com.branovia.vmanage.server.client.widgets.MainLayout;

@Singleton
public class LogsLayout extends Composite {

    private final ManagerMessages messages = GinInjector.INSTANCE.getMessages();

    interface MyUiBinder extends UiBinder<Widget, LogsLayout> {
    }

    private static final MyUiBinder uiBinder = GWT.create(MyUiBinder.class);
    /**
     * Marked provided, so binding uses the value already in the field instead of creating one;
     * setElements must fill it before init.
     */
    @UiField(provided = true)
    LogsTable table;
    @UiField(provided = true)
    Composite pager;
    @UiField
    Anchor tableSettingsButton;
    @UiField
    Anchor configureAlertsButton;
    @UiField
    Anchor actionsButton;

    /**
     * Shared tooltip widget; init shows it on mouse-over of the settings button at the pointer
     * position and hides it on mouse-out.
     */
    private final PrettyTooltipComponent prettyTooltipComponent;

    @Inject
    public LogsLayout(final PrettyTooltipComponent prettyTooltipComponent) {
        this.prettyTooltipComponent = prettyTooltipComponent;
    }

    public void init() {
        initWidget(uiBinder.createAndBindUi(this));
        tableSettingsButton.addMouseOverHandler(event -> prettyTooltipComponent.showSimplePopup(
                messages.columnSettingsTooltip(), event.getClientX(), event.getClientY(), true));
        tableSettingsButton.addMouseOutHandler(event -> prettyTooltipComponent.hidePopup());
        // Visibility is read once at init; a later permission change does not update it.
        configureAlertsButton.setVisible(Permissions.canManageSettings());
        setDebudIds();
    }

    /**
     * Common prefix for the debug ids set on the three anchors.
     */
    private static final String LOGS_TAB_LOGS_TABLE_ID = "logsTab_logsTable_";

    private void setDebudIds() {
        MainLayout.setDebugId(configureAlertsButton, LOGS_TAB_LOGS_TABLE_ID + "configureAlertsButton");
        MainLayout.setDebugId(actionsButton, LOGS_TAB_LOGS_TABLE_ID + "actionsButton");
        MainLayout.setDebugId(tableSettingsButton, LOGS_TAB_LOGS_TABLE_ID + "tableSettingsButton");
    }

    /**
     * Only stores the references; they take effect only when init binds the template afterwards.
     */
    public void setElements(LogsTable table, BranoviaPager pager) {
        this.table = table;
        this.pager = pager;

    }

    public LogsTable getTable() {
        return table;
    }

    public Composite getPager() {
        return pager;
    }

    public void setConfigureAlertsButtonHandler(ClickHandler handler) {
        configureAlertsButton.addClickHandler(handler);
    }

    public void setActionsButtonHandler(ClickHandler handler) {
        actionsButton.addClickHandler(handler);
    }

    public Anchor getActionsButton() {
        return actionsButton;
    }

    public void addTableSettingsButtonHandler(ClickHandler handler) {
        tableSettingsButton.addClickHandler(handler);
    }

    public Anchor getTableSettingsButton() {
        return tableSettingsButton;
    }
}

/*
 * UiBinder view for the inventory report popup: the backend table with its pager, generate, cancel
 * and add-backend anchors, and two radios for new or existing discovery data. The controller calls
 * init first, then attaches its handlers through the setters and drives the generate button's
 * state. Select-all banner texts come from ServersMessages and use counts and the current page.
 */
package com.branovia.vmanage.server.client.modules.servers.reports.inventory.create;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.RadioButton;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.view.client.SelectionChangeEvent;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.vmanage.server.client.modules.servers.messages.ServersMessages;
import com.branovia.vmanage.server.client.widgets.BranoviaPager;
import com.branovia.vmanage.server.client.widgets.SelectionModelLayout;

@Singleton
public class InventoryReportLayout extends SelectionModelLayout {

    @UiField(provided = true)
    InventoryReportTable table;

    @UiField(provided = true)
    BranoviaPager pager;

    @UiField
    Anchor generateButton;

    @UiField
    Anchor cancelButton;

    @UiField
    Anchor addBackendButton;

    @UiField
    RadioButton newDataRadio;

    @UiField
    RadioButton existingDataRadio;

    @Inject
    private ServersMessages serversMessages;

    private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

    @Inject
    public InventoryReportLayout() {
    }

    /**
     * Both fields are marked provided=true, so they must be set before createAndBindUi, which
     * reads them while it builds the widget tree.
     */
    public void init(InventoryReportTable table, BranoviaPager pager) {
        this.table = table;
        this.pager = pager;

        initWidget(uiBinder.createAndBindUi(this));    }

    interface MyUiBinder extends UiBinder<Widget, InventoryReportLayout> {}

    /**
     * Sets both radios explicitly, so the pair is reset even if the UI does not group them.
     */
    public void selectNewDataRadioButton() {
        newDataRadio.setValue(true);
        existingDataRadio.setValue(false);
    }

    public void setCancelButtonHandler(ClickHandler clickHandler) {
        cancelButton.addClickHandler(clickHandler);
    }

    public void setGenerateButtonHandler(ClickHandler clickHandler) {
        generateButton.addClickHandler(clickHandler);
    }

    public boolean isGenerateButtonEnabled() {
        return generateButton.isEnabled();
    }

    public void setAddBackendButtonHandler(ClickHandler clickHandler) {
        addBackendButton.addClickHandler(clickHandler);
    }


    @Override
    protected String getSelectAllPagesLabel(int allCount) {
        return serversMessages.backendsSelectedAbsoluteAll(allCount + "");
    }

    @Override
    protected String getSelectAllLabel(int selectedCount) {
        // Builds the label from the selected count and the pager's current page.
        return serversMessages.backendsSelectedAll(String.valueOf(selectedCount), String.valueOf(pager.getCurrentPage()));
    }

    @Override
    protected String getSelectAllButtonText(int allCount) {
        return serversMessages.backendsSelectAbsoluteAll(allCount + "");
    }

    public boolean isRetrieveNewData() {
        return newDataRadio.getValue();
    }

    public void setChangeHandlerToNewDataRadio(ValueChangeHandler<Boolean> handler) {
        newDataRadio.addValueChangeHandler(handler);
        existingDataRadio.addValueChangeHandler(handler);
    }

    /**
     * Keeps the grey style in step with the enabled flag, so a disabled anchor also looks
     * disabled.
     */
    public void setGenerateButtonEnabled(boolean enabled) {
        generateButton.setEnabled(enabled);
        if (enabled) {
            generateButton.removeStyleName("v_but_grey");
        } else {
            generateButton.addStyleName("v_but_grey");
        }
    }

    /**
     * Uses the table given to init, so it works only after init.
     */
    public void setGridSelectionHandler(SelectionChangeEvent.Handler handler) {
        table.getSelectionModel().addSelectionChangeHandler(handler);
    }
}

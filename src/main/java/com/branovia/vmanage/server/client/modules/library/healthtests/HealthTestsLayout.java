/*
 * Builds the health test panel from a UiBinder template, with the table and pager supplied by the
 * controller rather than created by the template. Nothing is bound until init is called, so the
 * anchors and form stay null and the widget stays uninitialized before that. The add anchor is
 * shown only to users who may manage an agent and the library. The form is exposed so that
 * downloads can be submitted through it.
 */
package com.branovia.vmanage.server.client.modules.library.healthtests;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.cellview.client.AbstractPager;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FormPanel;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.vmanage.server.client.controllers.Permissions;

/**
 * HealthTestsLayout is the {@link Widget} used to display the Health Test table.
 *
 */
@Singleton
public class HealthTestsLayout extends Composite {

    private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

    /**
     * With provided = true, UiBinder uses these field values instead of creating them, so init
     * assigns both before createAndBindUi.
     */
    @UiField(provided = true) HealthTestsTable table;
    @UiField(provided = true) AbstractPager pager;

    @UiField Anchor tableSettings;
    @UiField Anchor addButton;
    
    @UiField
    FormPanel form;
    
    /**
     * Construction does no binding; the caller must call init with the table and pager before
     * using the widget.
     */
    @Inject
    public HealthTestsLayout() {
    }

    public void init(HealthTestsTable table, AbstractPager pager) {
        this.table = table;
        this.pager = pager;
        
        initWidget(uiBinder.createAndBindUi(this));
        // Visibility is decided once at init, from both permissions together.
        addButton.setVisible(Permissions.canManageAnAgent() && Permissions.canManageLibrary());
    }

    public void addTableSettingsHandler(ClickHandler clickHandler) {
        tableSettings.addClickHandler(clickHandler);
    }

    public Anchor getTableSettingsButton() {
        return tableSettings;
    }

    public void addAddHandler(ClickHandler clickHandler) {
        addButton.addClickHandler(clickHandler);
    }
    
    public FormPanel getForm() {
        return form;
    }

    interface MyUiBinder extends UiBinder<Widget, HealthTestsLayout> {}

}

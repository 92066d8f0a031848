/*
 * Lays out the shared log table above a pager in a UiBinder template, with the pager bound to the
 * table and showing ten rows per page.
 */
package com.branovia.vmanage.server.client.modules.servers.settings.logs;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.cellview.client.SimplePager;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.vmanage.server.client.widgets.BranoviaSimplePager;

@Singleton
public class ServerLogsLayout extends Composite {

    private static final int PAGE_SIZE = 10;

    interface MyUiBinder extends UiBinder<Widget, ServerLogsLayout> {
    }

    private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

    /**
     * provided = true means the template uses this instance, so it must be set before
     * createAndBindUi runs.
     */
    @UiField(provided = true)
    protected ServerLogsTable table;

    @UiField(provided = true)
    SimplePager pager;

    @Inject
    public ServerLogsLayout(ServerLogsTable table) {
	this.table = table;
	pager = new BranoviaSimplePager();
	pager.setDisplay(table);
	pager.setPageSize(PAGE_SIZE);

	// Runs last because the template reads the table and pager fields assigned above.
	initWidget(uiBinder.createAndBindUi(this));
    }
}

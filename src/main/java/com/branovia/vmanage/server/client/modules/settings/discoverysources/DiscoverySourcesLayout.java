/*
 * Assembles the discovery-sources settings screen from a UiBinder template: the injected table, a
 * pager bound to it, and an add anchor. As a singleton, one instance is shared wherever it is
 * injected. The caller attaches the add action through setAddButtonHandler.
 */
package com.branovia.vmanage.server.client.modules.settings.discoverysources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.cellview.client.SimplePager;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.vmanage.server.client.controllers.Permissions;
import com.branovia.vmanage.server.client.widgets.BranoviaSimplePager;
import com.branovia.vmanage.server.client.widgets.MainLayout;

@Singleton
public class DiscoverySourcesLayout extends Composite {

	interface MyUiBinder extends UiBinder<Widget, DiscoverySourcesLayout> {}
	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);
	
	/**
	 * provided=true makes UiBinder use this field's value instead of creating the widget, so table
	 * and pager must be set before createAndBindUi runs.
	 */
	@UiField(provided=true)
	DiscoverySourcesTable table;
	
	@UiField(provided=true)
	Composite pager;
	
	@UiField Anchor addButton;
	
	public static final String DISCOVERY_SOURCE_PREFIX_DEBUG_ID = "settingsTab_discoverySource_";
	
	@Inject
	public DiscoverySourcesLayout(DiscoverySourcesTable table) {
		this.table = table;
		SimplePager sp = new BranoviaSimplePager();
		// Binding the pager to the table lets its controls move the table's visible range.
		sp.setDisplay(table);
		this.pager = sp;
		
		initWidget(uiBinder.createAndBindUi(this));
		// The anchor is hidden for users without server-management permission, but a handler can
		// still be attached.
		addButton.setVisible(Permissions.canManageServers());
		MainLayout.setDebugId(addButton, DISCOVERY_SOURCE_PREFIX_DEBUG_ID + "addDiscoverySource");
	}

	public void setAddButtonHandler(ClickHandler handler) {
		addButton.addClickHandler(handler);
	}
}

/*
 * Shows a package's health test scripts in a caller-supplied table, paged five rows at a time,
 * with create, enable-all and disable-all links. The links are visible only to users allowed to
 * manage the library. Each click handler delegates to the package health tests controller.
 */
package com.branovia.vmanage.server.client.modules.library.packagemanagement;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.SimplePager;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.controllers.Permissions;
import com.branovia.vmanage.server.client.model.CPackageHealthTestScript;
import com.branovia.vmanage.server.client.model.CVAgent;
import com.branovia.vmanage.server.client.modules.library.healthtests.CreateHealthTestForm;
import com.branovia.vmanage.server.client.service.GwtServiceAsync;
import com.branovia.vmanage.server.client.widgets.BranoviaSimplePager;

import java.util.Arrays;

public class PackageHealthTestsPanel extends Composite {

	private static final int PAGE_SIZE = 5;
	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);
	
	interface MyUiBinder extends UiBinder<Widget, PackageHealthTestsPanel> {}	

	/**
	 * provided=true fields must be assigned before createAndBindUi, so the constructor sets the
	 * table and pager first.
	 */
	@UiField(provided=true)
	CellTable<CPackageHealthTestScript> scriptsTable;	

	@UiField(provided=true)
	SimplePager pager;

	@UiField		
	Anchor createButton;

	@UiField		
	Anchor enableAllButton;

	@UiField		
	Anchor disableAllButton;

	public PackageHealthTestsPanel(CellTable<CPackageHealthTestScript> healthTestsTable) {

		// The page size is set on both the table and the pager so they agree on five rows.
		healthTestsTable.setPageSize(PAGE_SIZE);
		this.scriptsTable = healthTestsTable;

		this.pager = new BranoviaSimplePager();
		this.pager.setDisplay(scriptsTable);
		this.pager.setPageSize(PAGE_SIZE);		

		initWidget(uiBinder.createAndBindUi(this));
		createButton.setVisible(Permissions.canManageLibrary());
		enableAllButton.setVisible(Permissions.canManageLibrary());
		disableAllButton.setVisible(Permissions.canManageLibrary());
	}


	@UiHandler("createButton")
	void handleCreateClick(ClickEvent e) {

		// Opens a create form limited to the controller's current agent, using the controller's
		// service.
		GwtServiceAsync service = GinInjector.INSTANCE.getPackageHealthTestsController().getService();
		CVAgent agent = GinInjector.INSTANCE.getPackageHealthTestsController().getCurrentAgent().getAgent();
		CreateHealthTestForm healthTestForm = new CreateHealthTestForm(Arrays.asList(agent), service);
		healthTestForm.configure();		
	}


	@UiHandler("enableAllButton")
	void handleEnableAllClick(ClickEvent e) {
		GinInjector.INSTANCE.getPackageHealthTestsController().enableAll();
	}
	
	@UiHandler("disableAllButton")
	void handleDisableAllClick(ClickEvent e) {
		GinInjector.INSTANCE.getPackageHealthTestsController().disableAll();
	}
}

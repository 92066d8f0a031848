/*
 * Table page for the VMs controller. onStart places a vertical panel stacking the VMs table above
 * the agent task table, and the base class skips its own widget step for this class.
 */
package com.branovia.vmanage.server.client.activities;

import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.branovia.vmanage.server.client.controllers.PageConfigurableTableController;

public class VmsActivity  extends AbstractPageActivity {

	
	private VerticalPanel mainPanel = null;

	protected PageConfigurableTableController getController() {
		return injector.getVmsTableController();
	}

	public void onStart(AcceptsOneWidget panel) {
		// The panel is built once per instance and reused on later starts.
		if (mainPanel == null) {
			init();
		}
		panel.setWidget(mainPanel);
	}


	private void init() {

		injector.getVmsTableController().configureDataFilter(false); // first time should not filter data
				
		// Base-class refresh and active-tab calls reach only the VMs table controller, not the
		// agent task table.
		mainPanel = new VerticalPanel();
		mainPanel.setWidth("100%");
		mainPanel.add(injector.getVmsTableController().getWidget());
		mainPanel.add(injector.getAgentTaskTableController().getWidget());		
		
	}
}

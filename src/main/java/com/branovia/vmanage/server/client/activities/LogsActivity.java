/*
 * Table page backed by the injector's logs controller, with all lifecycle steps inherited.
 */
package com.branovia.vmanage.server.client.activities;

import com.branovia.vmanage.server.client.controllers.PageConfigurableTableController;

public class LogsActivity extends AbstractPageActivity {

	
	protected PageConfigurableTableController getController() {
		return injector.getLogsController();
	}

}

/*
 * Agent table bound as a Guice singleton, showing up to 1000 rows on one page.
 */
package com.branovia.vmanage.server.client.widgets;

import com.google.gwt.user.cellview.client.StylefreeCellTable;
import com.google.inject.Singleton;
import com.branovia.vmanage.server.client.model.CVAgent;

@Singleton
public class AgentTable extends StylefreeCellTable<CVAgent> {
	public AgentTable() {
		super();
		setPageSize(1000);
	}
}

/*
 * Cell table of CAgentTaskActivities rows, shared as one instance, adding nothing beyond its
 * style-free base table.
 */
package com.branovia.vmanage.server.client.modules.activities;

import com.google.gwt.user.cellview.client.StylefreeCellTable;
import com.google.inject.Singleton;
import com.branovia.vmanage.server.client.model.CAgentTaskActivities;

@Singleton
public class ActivitiesTable extends StylefreeCellTable<CAgentTaskActivities> {

	public ActivitiesTable() {
		super();
	}
}

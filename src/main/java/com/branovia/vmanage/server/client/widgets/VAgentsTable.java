/*
 * Cell table of CVAgent rows, provided as a singleton; redraw simply passes through to the parent
 * table.
 */
package com.branovia.vmanage.server.client.widgets;

import com.google.gwt.user.cellview.client.StylefreeCellTable;
import com.google.inject.Singleton;
import com.branovia.vmanage.server.client.model.CVAgent;

@Singleton
public class VAgentsTable extends StylefreeCellTable<CVAgent> {

	@Override
	public void redraw() {
		super.redraw();
	}


}

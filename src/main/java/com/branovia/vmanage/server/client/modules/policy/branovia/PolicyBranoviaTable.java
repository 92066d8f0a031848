/*
 * Holds rules in a cell table that adds no behaviour of its own; Guice binds it as a singleton.
 */
package com.branovia.vmanage.server.client.modules.policy.branovia;

import com.google.gwt.user.cellview.client.StylefreeCellTable;
import com.google.inject.Singleton;
import com.branovia.vmanage.server.client.model.CRule;

@Singleton
public class PolicyBranoviaTable extends StylefreeCellTable<CRule> {
	
}

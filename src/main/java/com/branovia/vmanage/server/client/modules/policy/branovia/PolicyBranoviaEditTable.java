/*
 * A singleton cell table of rule rows that PolicyBranoviaEditLayout receives through init.
 */
package com.branovia.vmanage.server.client.modules.policy.branovia;

import com.google.gwt.user.cellview.client.StylefreeCellTable;
import com.google.inject.Singleton;
import com.branovia.vmanage.server.client.model.CRule;

@Singleton
public class PolicyBranoviaEditTable extends StylefreeCellTable<CRule>{
}

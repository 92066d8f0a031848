package com.branovia.vmanage.server.client.modules.library.healthtests;

import com.google.gwt.user.cellview.client.StylefreeCellTable;
import com.google.inject.Singleton;
import com.branovia.vmanage.server.client.model.CHealthTestScript;

/**
 * Presentation for Health Tests page list.
 *
 */
@Singleton
public class HealthTestsTable extends StylefreeCellTable<CHealthTestScript>{

}

/*
 * Declares a singleton cell table of CLogEntry rows that adds nothing to its base class.
 */
package com.branovia.vmanage.server.client.modules.logs;

import com.google.gwt.user.cellview.client.StylefreeCellTable;
import com.google.inject.Singleton;
import com.branovia.vmanage.server.client.model.CLogEntry;

@Singleton
public class LogsTable extends StylefreeCellTable<CLogEntry> {

}

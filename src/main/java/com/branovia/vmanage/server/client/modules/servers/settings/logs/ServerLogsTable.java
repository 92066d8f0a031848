/*
 * Singleton cell table of log entries, so the controller and the layout get the same table
 * instance.
 */
package com.branovia.vmanage.server.client.modules.servers.settings.logs;

import com.google.gwt.user.cellview.client.StylefreeCellTable;
import com.google.inject.Singleton;
import com.branovia.vmanage.server.client.model.CLogEntry;

@Singleton
public class ServerLogsTable extends StylefreeCellTable<CLogEntry> {
}

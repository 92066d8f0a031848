/*
 * Unstyled cell table of CBackend rows, one singleton instance shared by the layout and its
 * controller.
 */
package com.branovia.vmanage.server.client.modules.servers.reports.inventory.create;

import com.google.gwt.user.cellview.client.StylefreeCellTable;
import com.google.inject.Singleton;
import com.branovia.vmanage.server.client.model.modules.library.CBackend;

@Singleton
public class InventoryReportTable extends StylefreeCellTable<CBackend> {
}

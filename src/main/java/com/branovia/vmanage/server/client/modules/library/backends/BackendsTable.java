/*
 * A singleton cell table of CBackend rows, so the controller and the layout share one instance.
 */
package com.branovia.vmanage.server.client.modules.library.backends;

import com.google.gwt.user.cellview.client.StylefreeCellTable;
import com.google.inject.Singleton;
import com.branovia.vmanage.server.client.model.modules.library.CBackend;

@Singleton
public class BackendsTable extends StylefreeCellTable<CBackend> {
}

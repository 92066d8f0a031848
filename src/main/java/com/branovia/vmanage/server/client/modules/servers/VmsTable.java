/*
 * A singleton cell table whose rows are CVm values; VmsLayout receives it through setTable as its
 * provided table field.
 */
package com.branovia.vmanage.server.client.modules.servers;

import com.google.gwt.user.cellview.client.StylefreeCellTable;
import com.google.inject.Singleton;
import com.branovia.vmanage.server.client.model.CVm;

@Singleton
public class VmsTable extends StylefreeCellTable<CVm> {}

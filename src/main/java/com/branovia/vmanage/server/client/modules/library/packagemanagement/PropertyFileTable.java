/*
 * Guice-singleton cell table with no styles for CPropertyFile rows, so every injection gets the
 * same table instance.
 */
package com.branovia.vmanage.server.client.modules.library.packagemanagement;

import com.google.gwt.user.cellview.client.StylefreeCellTable;
import com.google.inject.Singleton;
import com.branovia.vmanage.server.client.model.CPropertyFile;

@Singleton
public class PropertyFileTable extends StylefreeCellTable<CPropertyFile> {

}

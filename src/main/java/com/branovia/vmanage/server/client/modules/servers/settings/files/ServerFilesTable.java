package com.branovia.vmanage.server.client.modules.servers.settings.files;

import com.google.gwt.user.cellview.client.StylefreeCellTable;
import com.google.inject.Singleton;
import com.branovia.vmanage.server.client.model.CFile;

/**
 * Table for showing the files of a server.
 */
@Singleton
public class ServerFilesTable extends StylefreeCellTable<CFile> { 

}

/*
 * Injected singleton cell table of CCredentials rows, used by CredentialsLayout; it adds nothing
 * to StylefreeCellTable.
 */
package com.branovia.vmanage.server.client.modules.settings.accounts;

import com.google.gwt.user.cellview.client.StylefreeCellTable;
import com.google.inject.Singleton;
import com.branovia.vmanage.server.client.model.CCredentials;

@Singleton
public class CredentialsReadonlyTable extends StylefreeCellTable<CCredentials> {
}

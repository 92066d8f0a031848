/*
 * Injected singleton cell table of CCredentials rows, paged in CredentialsMngmtLayout; it adds no
 * members.
 */
package com.branovia.vmanage.server.client.modules.settings.accounts;

import com.google.gwt.user.cellview.client.StylefreeCellTable;
import com.google.inject.Singleton;
import com.branovia.vmanage.server.client.model.CCredentials;

@Singleton
public class CredentialsTable extends StylefreeCellTable<CCredentials> {

}

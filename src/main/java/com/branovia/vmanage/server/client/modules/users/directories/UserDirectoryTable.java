/*
 * Pageable cell table of LDAP server entries; as a singleton, injection hands the controller and
 * the layout one shared instance.
 */
package com.branovia.vmanage.server.client.modules.users.directories;

import com.google.gwt.user.cellview.client.StylefreeCellTable;
import com.google.inject.Singleton;
import com.branovia.vmanage.server.client.model.CLdapServer;

@Singleton
public class UserDirectoryTable extends StylefreeCellTable<CLdapServer> {
}

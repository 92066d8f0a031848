/*
 * Singleton cell table of permission entries with no added behaviour, so injected users share one
 * instance.
 */
package com.branovia.vmanage.server.client.modules.users.permissions;

import com.google.gwt.user.cellview.client.StylefreeCellTable;
import com.google.inject.Singleton;
import com.branovia.vmanage.server.client.model.PermissionTableEntry;

@Singleton
public class UserTable extends StylefreeCellTable<PermissionTableEntry> {}

/*
 * Cell table of agent services for the management packages view, bound as a single injected
 * instance.
 */
package com.branovia.vmanage.server.client.modules.library.managementpackages;

import com.google.gwt.user.cellview.client.StylefreeCellTable;
import com.google.inject.Singleton;
import com.branovia.vmanage.server.client.model.CAgentService;

@Singleton
public class ManagementPackagesTable extends StylefreeCellTable<CAgentService> {
}

/*
 * Singleton cell table of CDiscoverySource rows; the layout receives this same instance by
 * injection and pages it.
 */
package com.branovia.vmanage.server.client.modules.settings.discoverysources;

import com.google.gwt.user.cellview.client.StylefreeCellTable;
import com.google.inject.Singleton;
import com.branovia.management.discovery.gwt.entities.CDiscoverySource;

@Singleton
public class DiscoverySourcesTable extends StylefreeCellTable<CDiscoverySource> {

}

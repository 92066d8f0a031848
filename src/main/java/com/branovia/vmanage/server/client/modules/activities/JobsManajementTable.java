/*
 * An empty StylefreeCellTable for CAgentTaskElement rows, marked as a singleton so the injector
 * always supplies the same instance.
 */
package com.branovia.vmanage.server.client.modules.activities;

import com.google.gwt.user.cellview.client.StylefreeCellTable;
import com.google.inject.Singleton;
import com.branovia.vmanage.server.client.model.CAgentTaskElement;

@Singleton
public class JobsManajementTable extends StylefreeCellTable<CAgentTaskElement> {

}

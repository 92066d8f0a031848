/*
 * Cell table of agent task rows that adds nothing beyond its base; injected as one shared
 * instance.
 */
package com.branovia.vmanage.server.client.modules.servers.recentactivity;

import com.google.gwt.user.cellview.client.StylefreeCellTable;
import com.google.inject.Singleton;
import com.branovia.vmanage.server.client.model.CAgentTaskElement;

@Singleton
public class AgentTaskTable extends StylefreeCellTable<CAgentTaskElement> {
}

/*
 * Creates the agent-side panels once and hands out the same instances. Three are constructed
 * directly and the health tests panel is the widget of a controller taken from the Gin injector.
 * PackageManagementPanel adds these to its container on each agent tab switch.
 */
package com.branovia.vmanage.server.client.modules.library.packagemanagement;

import com.branovia.vmanage.server.client.commons.GinInjector;

public class VagentsPanelContainer {
	private final BackendConfigPanel backendConfigPanel;
	private final AgentCustomPropertiesPanel agentSettingsPanel;
	private final PackageHealthTestsPanel healthTestsPanel;
	private final AgentContainerPanel agentContainerPanel;

	public VagentsPanelContainer() {
		this.backendConfigPanel = new BackendConfigPanel();
		this.agentSettingsPanel = new AgentCustomPropertiesPanel();
		this.agentContainerPanel = new AgentContainerPanel();
		this.healthTestsPanel = GinInjector.INSTANCE.getPackageHealthTestsController().getWidget();
	}

	public BackendConfigPanel getBackendConfigPanel() {
		return backendConfigPanel;
	}

	public AgentCustomPropertiesPanel getAgentSettingsPanel() {
		return agentSettingsPanel;
	}

	public PackageHealthTestsPanel getHealthTestsPanel() {
		return this.healthTestsPanel;
	}

	public AgentContainerPanel getAgentContainerPanel() {
		return agentContainerPanel;
	}

}

/*
 * Opens the package configuration dialog for a new agent package. It reads system settings, then
 * builds an empty package with a fresh UUID and default entries for the core server URL. It passes
 * the package to the package management controller together with the use-config-files setting.
 */
package com.branovia.vmanage.server.client.modules.library.commands;

import com.google.gwt.user.client.Command;
import com.branovia.model.shared.SystemSettings;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.UUID;
import com.branovia.vmanage.server.client.model.CAgentService;
import com.branovia.vmanage.server.client.model.CVAgent;
import com.branovia.vmanage.server.shared.CAgentPackageDefaults;

public class CreateAgentConfigCommand implements Command {

	private CVAgent agent;

	public CreateAgentConfigCommand(){
		// The no-argument form builds a package with no agent attached.
		this(null);
	}

	public CreateAgentConfigCommand(CVAgent agent)  {
		this.agent = agent;
	}

	@Override
	public void execute() {
		SystemSettings settings = GinInjector.INSTANCE.getSystemSettingsRepository().getModelUnsafe();
		boolean useConfigFiles = false;
		String corServerUrl = null;
		// If settings are not loaded, the config-files option stays false and the defaults receive
		// a null server URL.
		if (settings != null) {
			useConfigFiles = settings.getUseConfigFilesForPackages();
			corServerUrl = settings.getCoreServerURL();
		}
		
		CAgentService cPackage = createEmptyAgentPackage(agent, corServerUrl);
		cPackage.setAgent(agent);
		GinInjector.INSTANCE.getPackageManagementController().configureAndShow(cPackage, false, true, useConfigFiles);
	}
	
	private CAgentService createEmptyAgentPackage(CVAgent agent, String coreServerUrl){
		CAgentService cPackage = new CAgentService();
		cPackage.setAgent(agent);
		cPackage.setUuid(UUID.uuid());
		CAgentPackageDefaults.addDefaultsIfNotPresent(cPackage, coreServerUrl);
		return cPackage;
	}
}

/*
 * Runs the popup that edits an agent's management package. configureAndShow builds the panels,
 * then fetches the agent list asynchronously and passes it to the general settings panel. The
 * agent chosen there decides whether the Branovia tabs or the vAgent tabs (settings, container,
 * backend, health tests) are set up. On save, the active tabs are validated and the name is
 * checked against packages already loaded by the management packages controller. The package is
 * then saved directly, or after container and backend checks that may first look up a VM by
 * hostname. The panels and the package sit in fields shared by all these callbacks, so
 * configureAndShow must run before any other method.
 */
package com.branovia.vmanage.server.client.modules.library.packagemanagement;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.controllers.DefaultAsyncCallback;
import com.branovia.vmanage.server.client.model.CAgentService;
import com.branovia.vmanage.server.client.model.CVAgent;
import com.branovia.vmanage.server.client.model.CVm;
import com.branovia.vmanage.server.client.model.JSONQueryFilter;
import com.branovia.vmanage.server.client.model.PageQuery;
import com.branovia.vmanage.server.client.model.ServerPageResult;
import com.branovia.vmanage.server.client.modules.library.managementpackages.CGroupService;
import com.branovia.vmanage.server.client.service.GwtServiceAsync;
import com.branovia.vmanage.server.client.widgets.ErrorDialog;
import com.branovia.vmanage.server.client.widgets.InfoDialog;
import com.branovia.vmanage.server.client.widgets.TitledPopupPanel;

import java.util.Arrays;
import java.util.List;

@Singleton
public class PackageManagementController {

	private final GwtServiceAsync service;
	private ManagerMessages messages = GinInjector.INSTANCE.getMessages();
	/**
	 * Reset to false at the start of each save, and set to true only when the name check finds no
	 * duplicate; the name-check callback reads it before saving.
	 */
	private boolean continueWithSaveProccess = false;
	private PopupPanel popup;
	private GeneralSettingsPanel generalSettingsPanel;
	private PackageManagementPanel packagePanel;
	private VagentsPanelContainer vagentsPanelContainer;
	private BranoviaManagementServicePanelContainer branoviaManagementServicePanelContainer;
	/**
	 * Package being edited; configurePackageManagement may replace its agent with the matching
	 * entry from the server's agent list.
	 */
	private CAgentService agentPackage;
	private boolean isCreateNew;
	

	@Inject
	public PackageManagementController(GwtServiceAsync service) {
		this.service = service;
	}

	public void configureAndShow(CAgentService config, final boolean readOnly,
			final boolean isCreateNew, boolean configFilesEnabled) {
		this.agentPackage = config;
		// The title is the agent's full name, or empty when the config or its agent is null.
		popup = new TitledPopupPanel(config!=null && config.getAgent()!=null ? config.getAgent().getFullName() :"");
		vagentsPanelContainer = new VagentsPanelContainer();
		branoviaManagementServicePanelContainer = new BranoviaManagementServicePanelContainer();
		generalSettingsPanel = new GeneralSettingsPanel(config);
		packagePanel = new PackageManagementPanel(generalSettingsPanel, vagentsPanelContainer, branoviaManagementServicePanelContainer);
		this.isCreateNew = isCreateNew;
		setSaveAndCancelHandlers();
		// Returns before the agent list arrives, so the tabs are filled in by the callback after
		// the popup has already been centred below.
		configure(readOnly, configFilesEnabled);
		packagePanel.switchToGeneral();
		popup.setWidget(packagePanel);
		popup.center();
	}


	private void configure(final boolean readOnly,
			final boolean configFilesEnabled) {
		service.getAgents(new DefaultAsyncCallback<List<CVAgent>>() {
			@Override
			public void onSuccess(List<CVAgent> result) {
				configurePackageManagement(result, readOnly, configFilesEnabled);
			}
		});
	}

	/**
	 * Swaps the package's agent for the server entry with the same tool, so later steps read that
	 * entry's flags and custom config; the first match wins, and with no match the existing agent
	 * is kept.
	 */
	private void configurePackageManagement(List<CVAgent> agents, final boolean readOnly,
			final boolean configFilesEnabled) {
		if (agentPackage.getAgent() != null) {
			for (CVAgent agent : agents) {
				if (agent.getTool().equals(agentPackage.getAgent().getTool())) {
					agentPackage.setAgent(agent);
					break;
				}
			}
		}
		generalSettingsPanel.configure(agentPackage,
				new GeneralSettingsPanel.AgentConfigurationHandler() {

					@Override
					public void setSaveButtonVisiblity(boolean visibility) {
						PackageManagementController.this.packagePanel
								.enableDisableSaveButton(visibility);
						// The explanation is shown only when the package is installed on at least
						// one VM.
						PackageManagementController.this.packagePanel
						.setSaveButtonExplanationVisibility(PackageManagementController.this.agentPackage
								.getInstalledVms() != null
								&& PackageManagementController.this.agentPackage
										.getInstalledVms().length > 0);
					}
					
					@Override
					public void setSaveButtonText(String txt) {
						PackageManagementController.this.packagePanel
						.setApplyButtonText(txt);
					}

					@Override
					public void onAgentSelect(final CVAgent vAgent) {
						// A null selection is ignored, leaving the tabs as they were.
						if (vAgent != null) {
							setToolType(vAgent);
							if (vAgent.isBranovia()) {								
								initialBranoviaServiceManagement(readOnly);
							} else {
								initialAgentServiceManagement(readOnly,
										configFilesEnabled, vAgent);
							}
						}
					}
				}, readOnly, agents);
	}

	/**
	 * Runs only for packages that already have an id; the info dialog appears when the server
	 * reports the package is used by a rule.
	 */
	private void alertIfPackageIsAttachedToRules(final CAgentService config) {
		if ((config != null) && (config.getId() != null)) {
			service.isPackageAttachedToRule(config.getId(),
					new DefaultAsyncCallback<Boolean>() {
						@Override
						public void onSuccess(Boolean pIsRuleBasePackage) {
							if (pIsRuleBasePackage) {
								final InfoDialog dialog = new InfoDialog(
										"You are creating a new revision of a management package that is part of an active policy. Please note that in order for the policy to use this package you need to update the rule(s) to include this new revision.");
								dialog.center();
							}
						}
					});
		}
	}
	
	private void setSaveAndCancelHandlers() {
		packagePanel.setHandler(new PackageManagementPanel.Handler() {

			@Override
			public void onSave() {
				// Validates tabs first, then the general config, then the name, and only then the
				// container and backend tabs or the save itself.
				final CVAgent selectedVagent = generalSettingsPanel.getSelectedAgent();
				continueWithSaveProccess = false;
				// Branovia agents validate their own tabs; other agents validate settings only when
				// that tab is enabled.
				if (selectedVagent.isBranovia()){					
					if (!branoviaManagementServicePanelContainer.isAllTabsValid(agentPackage, packagePanel)) {
						return;
					}
				} 
				else if (packagePanel.isAgentSettingsEnabled()
						&& (!vagentsPanelContainer.getAgentSettingsPanel()
								.assembleSettings())) {
					PackageManagementController.this.packagePanel
							.enableDisableSaveButton(true);
					PackageManagementController.this.packagePanel
							.switchToAgentSettings();
					return;
				}

				final CAgentService config = generalSettingsPanel
						.gatherConfig();
				if (config != null) {
					// Runs synchronously despite the callback type; the callback is invoked only
					// when the name is free.
					checkIfNameAlreadyExistAndHandle(config, new DefaultAsyncCallback<Void>() {

						@Override
						public void onSuccess(Void result) {							
							if (!continueWithSaveProccess){
								return;
							}							
							if (selectedVagent.isBranovia()){
								saveAgentPackage(config);
							} else {
								validateOtherAgentTabs(config);
							}
						}
					});
					
				} else {
					PackageManagementController.this.packagePanel
							.switchToGeneral();
					PackageManagementController.this.packagePanel
							.enableDisableSaveButton(true);
				}
			}

			@Override
			public void onCancel() {
				PackageManagementController.this.popup.hide();
			}
		});
	}
	
	private void saveAgentPackage(final CAgentService config) {
		// The single config is wrapped in a list for the service; on success the popup closes and
		// the name-changed flag is cleared, on failure the error is shown and the user returns to
		// the general tab.
		service.saveAgentPackage(Arrays.asList(config),
				new DefaultAsyncCallback<Void>() {
					@Override
					public void onFailureDo(Throwable caught) {
						throwErrorPopup(caught.getMessage());
					}

					@Override
					public void onSuccess(Void result) {
						PackageManagementController.this.popup.hide();
						config.setNameChanged(false);
					}
				});
	}
	
	/**
	 * On a duplicate it shows an error and never calls the callback, so the save stops.
	 */
	private void checkIfNameAlreadyExistAndHandle(final CAgentService config, final AsyncCallback<Void> asyncCallback){
		if (isPackageNameAlreadyExist(config)){
			throwErrorPopup(messages.serviceNameAlreadyExist());
		}
		else {
			continueWithSaveProccess = true;
			asyncCallback.onSuccess(null);
		}
	}
	
	/**
	 * A non-null revision marks a package that already exists; such a package is checked only when
	 * its name changed, e.g. renaming A to B is checked, keeping A is not.
	 */
	private boolean isPackageNameAlreadyExist(CAgentService newPackage){
		if (newPackage.getRevision() != null){
			return isPackageNameExistForCreatedPackage(newPackage);
		} else {
			return isPackageNameExistForNewlyCreatedPackage(newPackage);
		}
	}
	
	private boolean isPackageNameExistForCreatedPackage(CAgentService newPackage){
		return 	(newPackage.isNameChanged()) ? isPackageNameExistForNewlyCreatedPackage(newPackage) : false; 
	}
	
	/**
	 * Walks every top-level entry of the management packages list, each cast to a group, and its
	 * children; the entry with the package's own id is skipped. A duplicate needs the same agent
	 * and a name equal ignoring case, so "Backup" clashes with "backup".
	 */
	private boolean isPackageNameExistForNewlyCreatedPackage(
			CAgentService newPackage) {
		for (CAgentService agentService : GinInjector.INSTANCE
				.getManagementPackagesController().getList()) {
			for (CAgentService existingPackage : ((CGroupService) agentService)
					.getChildren()) {
				if (!existingPackage.getId().equals(newPackage.getId())) {
					if ((existingPackage.getAgent().equals(newPackage.getAgent()))
							&& (existingPackage.getName()
									.equalsIgnoreCase(newPackage.getName()))) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Besides showing the message, re-enables save and returns to the general tab so the user can
	 * correct the input.
	 */
	private void throwErrorPopup(String msg){
		new ErrorDialog(msg).center();
		packagePanel.enableDisableSaveButton(true);
		packagePanel.switchToGeneral();
	}
	
	/**
	 * With a hostname, asks the server for the first matching VM (offset 0, limit 1) and validates
	 * against it; with an empty hostname it validates with no VM.
	 */
	private void fillFromBackendConfigPanel(final BackendConfigPanel backendConfigPanel, final PackageManagementPanel packagePanel, final CAgentService config){
		if (!backendConfigPanel.getHostnameText().isEmpty()) {
			final PageQuery<CVm> pageQuery = new PageQuery<CVm>();
			pageQuery.setOffset(0);
			pageQuery.setLimit(1);
			pageQuery.setRequestQueryId(-1l);
			// escape the hostname so it cannot break out of the JSON string
			final String hostname = backendConfigPanel.getHostnameText()
					.replace("\\", "\\\\").replace("\"", "\\\"");
			// For hostname web"1 the filter becomes { "hostname" : "web\"1" }.
			pageQuery
					.setJsonQueryFilter(new JSONQueryFilter()
							.setJsonFilter("{ \"hostname\" : \""
									+ hostname
									+ "\" }"));
			service.getVmsData(pageQuery,
					new DefaultAsyncCallback<ServerPageResult<CVm>>() {
						@Override
						public void onFailureDo(Throwable caught) {
							// Only the dialog is shown; the save button is not re-enabled on this
							// path.
							new ErrorDialog(caught.getMessage()).center();
						};
						@Override
						public void onSuccess(ServerPageResult<CVm> result) {
							validateBackendPanel(result, config, backendConfigPanel, packagePanel);
						}
					});
		} else {
			validateBackendPanel(null, config, backendConfigPanel, packagePanel);
		}
	}

	/**
	 * Uses the first returned VM, or null when there are none.
	 */
	private void validateBackendPanel(final ServerPageResult<CVm> result, final CAgentService config, final BackendConfigPanel backendConfigPanel, final PackageManagementPanel packagePanel) {
		if (config != null) {
			CVm vm = null;
			if (result != null && result.getEntries() != null
					&& !result.getEntries().isEmpty()) {
				vm = result.getEntries().get(0);
			}
			final boolean backendValid = backendConfigPanel.fillIn(config, vm);
			if (backendValid) {
				final CVAgent agent = config.getAgent();
				// A custom config whose parameter scheme is incorrect blocks the save with a
				// warning.
				if(agent != null && agent.getCustomConfig() != null && !agent.getCustomConfig().isParameterSchemeCorrect()){
					new ErrorDialog(messages.baseWarning(), messages.agentServiceParameterSchemeIncorrect(agent.getFullName()),null).center();
				}else{
					saveAgentPackage(config);
				}
				
			} else {
				packagePanel.enableDisableSaveButton(true);
				packagePanel.switchToBackend();
			}
			
		} else {
			packagePanel.enableDisableSaveButton(true);
			packagePanel.switchToGeneral();
		}
		
		// Save is re-enabled whatever the outcome, then the rule-attachment alert runs.
		packagePanel.enableDisableSaveButton(true);
		alertIfPackageIsAttachedToRules(config);
	}
	
	/**
	 * The container panel writes into config and reports validity; an empty backend panel skips
	 * the VM lookup and saves directly.
	 */
	private void validateOtherAgentTabs(final CAgentService config) {
		final boolean agentContainerValid = vagentsPanelContainer
				.getAgentContainerPanel().gatherConfig(config);
		if (agentContainerValid) {
			if (!vagentsPanelContainer.getBackendConfigPanel()
					.isEmpty()) {
				fillFromBackendConfigPanel(vagentsPanelContainer.getBackendConfigPanel(), packagePanel, config);
			} else {
				saveAgentPackage(config);
			}
		} else {
			packagePanel.enableDisableSaveButton(true);
			packagePanel.switchToAgentContainer();
		}
	}

	/**
	 * The settings tab is enabled only for agentfull agents with a custom config, the container
	 * tab for any agentfull agent, and the backend tab always; health tests are decided
	 * asynchronously.
	 */
	private void initialAgentServiceManagement(final boolean readOnly, final boolean configFilesEnabled, final CVAgent agent) {
		boolean isAgentSettingEnabled = false;
		packagePanel.setBranoviaTabsVisibility(false);
		final boolean agentfullSupported = agent != null
				&& agent.isAgentfullSupported();
		if (agentfullSupported
				&& agent.getCustomConfig() != null) {
			final AgentCustomPropertiesPanel agentSettingsPanel = vagentsPanelContainer
					.getAgentSettingsPanel();
			agentSettingsPanel.setSettings(agent,
					agent.getCustomConfig(),
					agentPackage, readOnly, configFilesEnabled);
			vagentsPanelContainer.getAgentContainerPanel().configure(agentPackage, readOnly);
			isAgentSettingEnabled = true;			
		}
		packagePanel.setAgentSettingsTabEnabled(isAgentSettingEnabled);
		packagePanel.setAgentContainerTabEnabled(agentfullSupported);
		packagePanel.setBackendTabEnabled(true);
		vagentsPanelContainer.getBackendConfigPanel().configure(agentPackage);
		initiateHealthTestsTab(packagePanel);
	}
	
	/**
	 * Agentless takes precedence when both flags are set; with neither flag and not Branovia, the
	 * option is left unchanged.
	 */
	private void setToolType(CVAgent agent){
		if (agent.isAgentlessSupported()){
			generalSettingsPanel.setAgentlessOption();
		} else if (agent.isAgentfullSupported() || agent.isBranovia()){
			generalSettingsPanel.setAgentlefullOption();			
		}		
	}

	/**
	 * The tab is enabled only when the server reports health test scripts for the agent; the tests
	 * controller is configured only in that case.
	 */
	private void initiateHealthTestsTab(final PackageManagementPanel packagePanel) {
		service.havePackageHealthTestScripts(agentPackage.getAgent(), new DefaultAsyncCallback<Boolean>(){

			@Override
			public void onSuccess(Boolean result) {
				if (result) {
					GinInjector.INSTANCE.getPackageHealthTestsController().configure(agentPackage);
				}
				packagePanel.setHealthTestsTabEnabled(result);
			}
		});
	}
	
	private void initialBranoviaServiceManagement(boolean readOnly){
		// The vAgent tabs are disabled before the Branovia tabs are shown, so the two sets never
		// appear enabled together.
		packagePanel.disableVagentTabs();	
		packagePanel.setBranoviaTabsVisibility(true);
		branoviaManagementServicePanelContainer.configureAllTabs(agentPackage, readOnly);
	}
	
	public boolean isCreateNew() {
		return isCreateNew;
	}
	
	/**
	 * Null until configureAndShow has run.
	 */
	public PackageManagementPanel getPackageManagementPanel() {
		return packagePanel;
	}
}

/*
 * Lets the user pick agents to start or remove on the selected servers and turns that choice into
 * activity commands. execute fetches an agent list asynchronously, builds candidate agents with a
 * default package each, and shows them in the panel inside a popup whose apply and cancel reach
 * the inner handler. On apply the handler checks for conflicting tools, asks for confirmation,
 * then builds START and REMOVE commands and hands them to the inherited warning step. The
 * overridden proceedCheckingPushAccount creates the activity only after a push-account check. The
 * handler reads the popup field set in execute, so execute must have completed its callback first.
 */
package com.branovia.vmanage.server.client.modules.servers.actions.commands;

import com.google.gwt.user.client.ui.PopupPanel;
import com.branovia.model.shared.AgentTaskAction;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.Facet;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.controllers.DefaultAsyncCallback;
import com.branovia.vmanage.server.client.controllers.PushAccountChecker;
import com.branovia.vmanage.server.client.model.CActivityCommand;
import com.branovia.vmanage.server.client.model.CVAgent;
import com.branovia.vmanage.server.client.model.CVm;
import com.branovia.vmanage.server.client.model.JSONQueryFilter;
import com.branovia.vmanage.server.client.modules.servers.actions.widgets.ApplyRemoveAgentsPanel;
import com.branovia.vmanage.server.client.modules.servers.commons.ConflictedTools;
import com.branovia.vmanage.server.client.modules.servers.commons.ConflictedToolsUtils;
import com.branovia.vmanage.server.client.widgets.DecisionDialog;
import com.branovia.vmanage.server.client.widgets.ErrorDialog;
import com.branovia.vmanage.server.client.widgets.TitledPopupPanel;
import com.branovia.vmanage.server.shared.Tool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApplyRemoveAgentsCommand extends AbstractAgentCommand {

	private ManagerMessages messages = GinInjector.INSTANCE.getMessages();
	private ConflictedToolsUtils conflictedToolsUtils = new ConflictedToolsUtils();
	
	/**
	 * Created anew inside each execute callback and null before that; the handler hides it on
	 * cancel and on a successful apply.
	 */
	private PopupPanel popup;
	/**
	 * Supplied once through the constructor and reused across runs; execute installs a fresh
	 * PanelHandler on it each time.
	 */
	private ApplyRemoveAgentsPanel panel;
	
	public ApplyRemoveAgentsCommand(ApplyRemoveAgentsPanel panel) {
		this.panel = panel;
	}
	
    @Override
	public String getName() {
		return messages.serversApplyRemoveCommand();
	}

	@Override
	public void execute() {
		// The request is asynchronous, so the selection is read and the popup built only when the
		// result arrives.
		GinInjector.INSTANCE.getVmsTableController().getService().getNonBranoviaAgents(new DefaultAsyncCallback<List<CVAgent>>(){
			@Override
			public void onSuccess(List<CVAgent> result) {
				final Collection<CVm> selected = GinInjector.INSTANCE.getVmsTableController().getSelectedVms();
				panel.setHandler(new PanelHandler());
				popup = new TitledPopupPanel(messages.serversManageEndpointServices());
				List<CVAgent> cloned = new ArrayList<>();
				// The package is set on the duplicate, not on the agent returned by the
				// controller; a null default leaves the duplicate's own package in place.
				for (CVAgent agent : GinInjector.INSTANCE.getVmsTableController().getVAgentsForVmsByAction(selected, null, result)) {
					CVAgent dupl = agent.duplicate();
					Long packageId = getDefaultPackage(agent, selected);
					if (packageId != null) {
						dupl.setPackageId(packageId);
					}
					cloned.add(dupl);
				}
				// With no candidates only a warning is shown; the popup is created but never
				// centered.
				if (cloned.isEmpty()) {
					ErrorDialog dialog = new ErrorDialog(messages.baseWarning(), messages.serverSettingsNoAgentFitServers(), null);
					dialog.center();
				} else {
					panel.fillData(cloned, selected);
					popup.setWidget(panel);
					popup.center();
				}
			}});
	}

	// Package shared by all selected servers that have this tool installed; null if they differ or one has none
	private Long getDefaultPackage(CVAgent agent, Collection<CVm> selected) {
		// Servers without the tool add nothing, and the break stops at the first matching agent
		// per server. Example: two servers with package 5 give 5; packages 5 and 7 give null; if
		// no selected server has the tool the result is null.
		Long packageId = null;
		for (CVm vm : selected) {
			for (CVAgent installedAgent : vm.getvAgents()) {
				if (installedAgent.getTool().equals(agent.getTool())){
					if (installedAgent.getPackageId() != null){
						if (packageId == null) packageId = installedAgent.getPackageId();
						else if (!packageId.equals(installedAgent.getPackageId())){
							return null;
						}
						break;
					} else {//installed agent has invalid package config or it's unmanaged
						return null;
					}
				}
			}
		}
		return packageId;
	}

	@Override
	public boolean isEnabled() {
		// Enabled with all pages selected only if the controller reports all servers powered on;
		// otherwise the selection must be non-empty with no server in the OFF state. Other power
		// states do not disable it.
		boolean isEnabled = false;
		if (GinInjector.INSTANCE.getVmsTableController().isAllPagesSelected()){
			isEnabled = GinInjector.INSTANCE.getVmsTableController().isAllServersPoweredOn();
		}else if (!GinInjector.INSTANCE.getVmsTableController().getSelectedVms().isEmpty()){
			isEnabled = true;
			for (CVm cvm : GinInjector.INSTANCE.getVmsTableController().getSelectedVms()){
				if (EndpointServerPowerState.OFF.equals(cvm.getVmPowerState())){
					isEnabled = false;
					break;
				}
			}
		}
		return isEnabled;
	}
	
    private void clearData() {
    	panel.clearData();
    }
	
	private final class PanelHandler implements ApplyRemoveAgentsPanel.Handler {

        @Override
        public void onApply(final ApplyRemoveAgentsPanel.AgentOperations operations) {
           // Conflicts are checked before any confirmation, and a conflict stops the apply with
           // only an error shown.
           ConflictedTools result = findConflictToolsIfExist(operations);
           if(result.isExist()){
        	   new ErrorDialog(result.getOutputMessage()).center();
           }
           else {
	           // The confirmation text lists agents to start and to remove; only Yes applies and
	           // clears the panel.
	           final String message = getInfoMessage(operations);
	           final DecisionDialog ddialog = new DecisionDialog(messages.deployServices(), message, messages.yes(), messages.cancel());
	           ddialog.setDecisionHandler(new DecisionDialog.Handler() {
	               @Override
	               public void onYes() {
	            	   doApply(operations);
	                   clearData();
	               }
	
	               @Override
	               public void onNo() {
	                   ddialog.hide();
	               }
	
	           });
	           ddialog.center();
           }
        }

		/**
		 * Joins full names with ", " in set iteration order. Example: start {A, B} and remove {C}
		 * give the apply sentence for "A, B", a space, then the remove sentence for "C"; with both
		 * sets empty the text is empty.
		 */
		private String getInfoMessage(ApplyRemoveAgentsPanel.AgentOperations operations) {
			StringBuilder result = new StringBuilder();
			final Set<CVAgent> agents = operations.getAssignedToStart();
			if (agents != null && !agents.isEmpty()){
				StringBuilder builder = new StringBuilder();
				for (final CVAgent agent : agents){
					if (builder.length() >0 ){
						builder.append(", ");
					}
					builder.append(agent.getFullName());
				}
				result.append(messages.serversApplyServicesMessage(builder.toString()));
			}
			final Set<CVAgent> agents1 = operations.getAssignedToRemove();
			if (agents1 != null && !agents1.isEmpty()){
				StringBuilder builder = new StringBuilder();
				for (final CVAgent agent : agents1){
					if (builder.length() >0 ){
						builder.append(", ");
					}
					builder.append(agent.getFullName());
				}
				if (result.length() > 0){
					result.append(" ");
				}
				result.append(messages.serversRemoveServicesMessage(builder.toString()));
			}
			return result.toString();
		}
        
        private void doApply(final ApplyRemoveAgentsPanel.AgentOperations operations){
        	final Collection<CVm> vms = GinInjector.INSTANCE.getVmsTableController().getSelectedVms();
        	final Collection<CVAgent> agents2add = operations.getAssignedToStart();
        	// Maps each tool to its package; if two agents share a tool, the later one in
        	// iteration order wins.
        	Map<Tool, Long> agentPackages = new HashMap<Tool, Long>();
        	// Any agent to start without a package aborts the whole apply before the popup is
        	// hidden, so the panel stays open for correction.
        	for (CVAgent agent: agents2add){
        		if (agent.getPackageId() != null ){
        			agentPackages.put(agent.getTool(), agent.getPackageId());
        		}else {
        			new ErrorDialog(messages.controllersNoConfigForAgent()).center();
					return;
        		}
        	}
        	popup.hide();
            final Collection<CVAgent> agents2remove = operations.getAssignedToRemove();
            // Nothing is sent when no server is selected or both lists are empty.
            if (!vms.isEmpty() && (!agents2add.isEmpty() || !agents2remove.isEmpty())){
            	// One filter from the current selection is shared by both commands.
            	final JSONQueryFilter queryFilter = GinInjector.INSTANCE.getVmsTableController().getSelectionModelFilter(null);
            	CActivityCommand[] commands;
            	final List<CActivityCommand> comm = new ArrayList<>();
                if (!agents2add.isEmpty()){
                	// Only START carries the package map; REMOVE passes null for it.
                	comm.add(new CActivityCommand(AgentTaskAction.START, convert(agents2add), agentPackages, queryFilter));
                }
                if (!agents2remove.isEmpty()){
                	comm.add(new CActivityCommand(AgentTaskAction.REMOVE, convert(agents2remove), null, queryFilter));
                }
                if (comm.size() > 0){
                	commands = comm.toArray(new CActivityCommand[comm.size()]);
                	prepareAndHandledUnmanagedCasesWarning(vms, commands, messages, "");
                }
            }
        }

        @Override
        public void onCancel() {
            popup.hide();
        }
    }
	
	/**
	 * With all pages selected, conflicts are judged from the dynamic agent column facets;
	 * otherwise from the selected servers.
	 */
	private ConflictedTools findConflictToolsIfExist(ApplyRemoveAgentsPanel.AgentOperations operations) {
		Set<Tool> actualToolsToDeploy = getToolsToDeploy(operations);
		if(GinInjector.INSTANCE.getVmsTableController().isAllPagesSelected()){
			Map<String, ArrayList<Facet>> agentFacetMap = GinInjector.INSTANCE.getVmsTableController().getDynamicAgentColumnFacets();
			return conflictedToolsUtils.isConflictToolsByDynamicAgentsFacetsExist(actualToolsToDeploy, agentFacetMap);
		}
		Collection<CVm> selectedVms = GinInjector.INSTANCE.getVmsTableController().getSelectedVms();
		return conflictedToolsUtils.isConflictToolsBySelectedVmsExist(actualToolsToDeploy,selectedVms);
	}

	/**
	 * Tools that appear in both the start and remove lists are not counted as being deployed.
	 */
	private Set<Tool> getToolsToDeploy(ApplyRemoveAgentsPanel.AgentOperations operations) {
		Set<Tool> toStart = convert(operations.getAssignedToStart());
		Set<Tool> toRemove = convert(operations.getAssignedToRemove());
		return subtract(toStart, toRemove);
	}

	/**
	 * Matching is by name, not by Tool equality. Example: start {T1, T2} and remove {a tool named
	 * like T2} give {T1}.
	 */
	private Set<Tool> subtract(Set<Tool> toStart, Set<Tool> toRemove) {
		Set<Tool> actualToStart = new HashSet<Tool>(toStart);
		for (Tool toolToAdd: toStart){
			for (Tool toolToRemove: toRemove){
				if (toolToAdd.getName().equals(toolToRemove.getName())){
					actualToStart.remove(toolToAdd);
				}
			}
		}
		return actualToStart;
	}

	@Override
	public void proceedCheckingPushAccount(final Collection<CVm> vms, final CActivityCommand[] commands) {
		// CreateActivityCommand is built and run only inside proceed, after the push-account
		// check.
		PushAccountChecker accountChecker = new PushAccountChecker() {
			
			@Override
			protected void proceed() {
				CreateActivityCommand command = new CreateActivityCommand(commands, vms);
				command.doExecute();
			}
		};
		accountChecker.checkPushAccount();
	}
	
	/**
	 * Collapses agents to their tools, so agents sharing an equal Tool count once.
	 */
	private Set<Tool> convert (Collection<CVAgent> agents){
		Set<Tool> agentsToVm = new HashSet<Tool>();
		for (CVAgent agent : agents){
			agentsToVm.add(agent.getTool());
		}
		return agentsToVm;
	}

}

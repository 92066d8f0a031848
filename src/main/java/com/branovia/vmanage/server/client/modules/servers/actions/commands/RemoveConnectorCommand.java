/*
 * Removes the connector from the servers selected in the VMs table, after checking the selection
 * first. execute sets two flags, from controller-wide queries when all pages are selected or else
 * by scanning each selected CVm. A down connector blocks the action with a warning dialog, and
 * non-Branovia agents ask for confirmation before doExecute runs. doExecute sends the table's
 * selection filter to the service and, on success, lets the table controller process the finished
 * activity. isEnabled allows the command only when every selected VM has an installed link.
 */
package com.branovia.vmanage.server.client.modules.servers.actions.commands;

import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.VLinkState;
import com.branovia.model.shared.VLinkStatus;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.controllers.AbstractCommand;
import com.branovia.vmanage.server.client.controllers.DefaultAsyncCallback;
import com.branovia.vmanage.server.client.model.CVAgent;
import com.branovia.vmanage.server.client.model.CVm;
import com.branovia.vmanage.server.client.model.JSONQueryFilter;
import com.branovia.vmanage.server.client.widgets.DecisionDialog;
import com.branovia.vmanage.server.client.widgets.ErrorDialog;

import java.util.Collection;
import java.util.List;

public class RemoveConnectorCommand extends AbstractCommand {
	
	private ManagerMessages messages = GinInjector.INSTANCE.getMessages();
	
	@Override
	public String getName() {
		return messages.commandRemoveConnector();
	}

	@Override
	public void execute() {
		boolean hasVAgents = false;
		boolean hasConnectorDown = false;
		
		// With all pages selected, no rows are scanned: the controller's facet and connection
		// queries stand in for the per-VM checks of the else branch.
		if(GinInjector.INSTANCE.getVmsTableController().isAllPagesSelected()){
			if(!GinInjector.INSTANCE.getVmsTableController().getDynamicAgentColumnFacets().isEmpty()){
				hasVAgents = true;
			}
			if(!GinInjector.INSTANCE.getVmsTableController().isAllSelectedSeversAreConnected()){
				hasConnectorDown = true;
			}
		} else {
			 Collection<CVm> selectedVms = GinInjector.INSTANCE.getVmsTableController().getSelectedVms();
			 for(CVm vm : selectedVms){
					if(hasVAgents(vm.getvAgents())){
						hasVAgents = true;
					}
					// A down connector counts only when the server itself reports OK, so a VM with
					// any other status never triggers the blocking warning, even if its link state
					// is CONNECTOR_DOWN.
					if(EndpointServerStatus.OK.equals(vm.getStatus()) && VLinkState.CONNECTOR_DOWN.equals(vm.getVlinkState())){
						hasConnectorDown = true;
					}
			}
		}
		
		// The down-connector check wins: when both flags are set, only the error dialog shows and
		// nothing is removed.
		if(hasConnectorDown){
			new ErrorDialog(messages.baseWarning(), messages.commandRemoveConnectorDownWarning(), null).center();
		} else if(hasVAgents) {
			DecisionDialog decisionDialog = new DecisionDialog(messages.baseWarning(),
					messages.controllersAgentsExistWarningText());
			decisionDialog.setDecisionHandler(new DecisionDialog.Handler() {

				@Override
				public void onYes() {
					// The request is sent before the dialog hides; the call is asynchronous, so
					// the dialog closes without waiting for the reply.
					doExecute();
					decisionDialog.hide();
				}

				@Override
				public void onNo() {
					decisionDialog.hide();
				}
			});
			decisionDialog.center();
		} else{
			doExecute();
		}
	}

	/**
	 * True as soon as one agent reports isBranovia() false; an empty list gives false.
	 */
	private boolean hasVAgents(List<CVAgent> cvAgents) {
		boolean hasVagents = false;
		for(CVAgent currentAgent : cvAgents){
			if(currentAgent.isBranovia() == false){
				hasVagents = true;
				break;
			}
		}
		return hasVagents;
	}


	protected void doExecute() {
		// The request carries the table's selection filter, not the VM collection scanned in
		// execute.
		JSONQueryFilter filterQuery = GinInjector.INSTANCE.getVmsTableController().getSelectionModelFilter(null);
		GinInjector.INSTANCE.getService().removeConnector(filterQuery, new DefaultAsyncCallback<Void>() {
			@Override
			public void onSuccess(Void result) {
				GinInjector.INSTANCE.getVmsTableController().processAfterCreateActivity();
			}
		});
	}

	@Override
	public boolean isEnabled() {
		// All-pages selection defers to the controller. Otherwise a null or empty selection
		// disables the command, and so does a single VM whose link status is not INSTALLED.
		if (GinInjector.INSTANCE.getVmsTableController().isAllPagesSelected()) {
			return GinInjector.INSTANCE.getVmsTableController().isAllVmsWithConnector();
		}
		Collection<CVm> vms = GinInjector.INSTANCE.getVmsTableController().getSelectedVms();
		boolean isEnabled = false;
		if (vms != null && !vms.isEmpty()) {
			isEnabled = true;
			for (CVm vm : vms) {
				if (!VLinkStatus.INSTALLED.equals(vm.getVlinkStatus())) {
					isEnabled = false;
					break;
				}
			}
		}
		return isEnabled;
	}

}

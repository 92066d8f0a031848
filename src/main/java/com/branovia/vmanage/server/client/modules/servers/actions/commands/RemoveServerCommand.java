/*
 * Removes the selected servers once the user confirms in a warning dialog. execute returns quietly
 * on an empty selection, and proceed shows the dialog. Only its Yes answer calls doExecute, which
 * sends the table's selection filter to removeServers and, on success, lets the table controller
 * process the finished activity. isEnabled allows the command only when no selected VM has a
 * discovery source type.
 */
package com.branovia.vmanage.server.client.modules.servers.actions.commands;

import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.controllers.AbstractCommand;
import com.branovia.vmanage.server.client.controllers.DefaultAsyncCallback;
import com.branovia.vmanage.server.client.model.CVm;
import com.branovia.vmanage.server.client.model.JSONQueryFilter;
import com.branovia.vmanage.server.client.widgets.DecisionDialog;

import java.util.Collection;

public class RemoveServerCommand extends AbstractCommand{
	
	private final ManagerMessages messages = GinInjector.INSTANCE.getMessages();

	@Override
	public String getName() {
		return messages.serversRemoveCommand();
	}

	@Override
	public void execute() {
		final Collection<CVm> selectedVms = GinInjector.INSTANCE.getVmsTableController().getSelectedVms();
		// No dialog appears for a null or empty selection; isEnabled also reports false in that
		// case.
		if (selectedVms == null || selectedVms.size() <= 0) {
			return;
		}
		
		proceed();
	}

	private void proceed() {
		final DecisionDialog decisionDialog = new DecisionDialog(messages.baseWarning(), messages.serversRemoveCommandWarning());
		decisionDialog.setDecisionHandler(new DecisionDialog.Handler() {
			
			@Override
			public void onYes() {
				// The removal is sent before the dialog hides; No only closes the dialog and sends
				// nothing.
				doExecute();
				decisionDialog.hide();
			}
			
			@Override
			public void onNo() {
				decisionDialog.hide();
			}
		});
		decisionDialog.center();
	}

	
	protected void doExecute() {
		JSONQueryFilter filterQuery = GinInjector.INSTANCE.getVmsTableController().getSelectionModelFilter(null);
		// If issuing the call throws BranoviaException, nothing more happens: onSuccess never
		// runs, so the table controller is not told of any activity.
		try {
			GinInjector.INSTANCE.getService().removeServers(filterQuery, new DefaultAsyncCallback<Void>() {
				@Override
				public void onSuccess(Void result) {
					GinInjector.INSTANCE.getVmsTableController().processAfterCreateActivity();
				}
			});
		} catch (BranoviaException e) {
		}
	}

	@Override
	public boolean isEnabled() {
		Collection<CVm> vms = GinInjector.INSTANCE.getVmsTableController().getSelectedVms();
		// Example: for three VMs where the second has a discovery source type, the loop stops at
		// the second and the answer is false.
		boolean isEnabled = true;
		if(vms==null || vms.size()<=0){
			isEnabled = false;
		} else {
			// Only servers without a discovery source can be removed
			for (CVm vm: vms) {
				if (vm.getDiscoverySourceType() != null) {
					isEnabled = false;
					break;
				}
			}
		}
		return isEnabled;
	}


}

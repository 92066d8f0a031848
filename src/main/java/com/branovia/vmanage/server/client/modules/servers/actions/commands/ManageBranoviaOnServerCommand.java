/*
 * Shows a popup for installing or removing the Branovia connector on the selected servers. execute
 * resets the panel, shows the popup at once, and then fills it from a package request built from
 * the selection filter. The handler hides the popup and runs a connector command. An INSTALLED
 * choice runs AddOrUpdateConnectorCommand with the chosen package after a push-account check. Any
 * other status runs RemoveConnectorCommand immediately without that check.
 */
package com.branovia.vmanage.server.client.modules.servers.actions.commands;

import com.google.gwt.user.client.ui.PopupPanel;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.controllers.AbstractCommand;
import com.branovia.vmanage.server.client.controllers.DefaultAsyncCallback;
import com.branovia.vmanage.server.client.controllers.PushAccountChecker;
import com.branovia.vmanage.server.client.model.CBranoviaInfo;
import com.branovia.vmanage.server.client.model.CVm;
import com.branovia.vmanage.server.client.model.JSONQueryFilter;
import com.branovia.vmanage.server.client.modules.servers.actions.widgets.ManageBranoviaOnServerPanel;
import com.branovia.vmanage.server.client.widgets.ErrorDialog;
import com.branovia.vmanage.server.client.widgets.TitledPopupPanel;

import java.util.ArrayList;
import java.util.List;

public class ManageBranoviaOnServerCommand extends AbstractCommand {
	private final ManagerMessages messages = GinInjector.INSTANCE.getMessages();
	
	private PopupPanel popup;
	private final ManageBranoviaOnServerPanel panel;
	
	/**
	 * Assigned before the push-account check, so the anonymous proceed reads the command chosen
	 * for this apply.
	 */
	private AbstractCommand command;
	
	public ManageBranoviaOnServerCommand(ManageBranoviaOnServerPanel panel){
		this.panel = panel;
	}
	
	@Override
	public String getName() {
		return messages.serversManageBranoviaOnServerCommand();
	}

	@Override
	public void execute() {
		// The popup appears before data arrives; fields stay cleared and disabled until fillData
		// runs.
		panel.clearAndDisabledFields();
		final PanelHandler panelHandler = new PanelHandler();
		panel.setHandler(panelHandler);
		popup = new TitledPopupPanel(messages.serversManageBranoviaOnServerCommand());
		popup.addStyleName("max_width_406px");
		popup.setWidget(panel);
		popup.center();
		final JSONQueryFilter filterQuery = GinInjector.INSTANCE.getVmsTableController().getSelectionModelFilter(null);
		GinInjector.INSTANCE.getVmsTableController().getService().getBranoviaPackages(filterQuery, new DefaultAsyncCallback<CBranoviaInfo>(){
			@Override
			public void onSuccess(CBranoviaInfo result) {
				// Takes a list snapshot of the selection when the response arrives.
				final List<CVm> selected = new ArrayList<CVm>(GinInjector.INSTANCE.getVmsTableController().getSelectedVms());
				if (result.getBranoviaPackageList().isEmpty()) {
					// Reuses the handler's cancel to close the popup before warning that no
					// packages exist.
					panelHandler.onCancel();
					ErrorDialog dialog = new ErrorDialog(messages.baseWarning(), messages.serversNoBranoviaServicesConfigured(), null);
					dialog.center();
				}else {
					panel.fillData(result, selected);
				}
			}});
	}
	
	@Override
	public boolean isEnabled() {
		boolean isEnabled = false;
		// Same rule as for applying agents: all-pages selection uses the controller's powered-on
		// flag, otherwise a non-empty selection with no server OFF.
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

	private final class PanelHandler implements ManageBranoviaOnServerPanel.Handler {

        @Override
        public void onApply(final ManageBranoviaOnServerPanel.BranoviaOnServerStatus branoviaOnServerStatus, long packageId) {
        	popup.hide();
        	if (ManageBranoviaOnServerPanel.BranoviaOnServerStatus.INSTALLED == branoviaOnServerStatus) {
    			command = new AddOrUpdateConnectorCommand(packageId);
    			new PushAccountChecker() {
    				@Override
    				protected void proceed() {
    					command.execute();
    				}
    			}.checkPushAccount();
        	}else {
        		command = new RemoveConnectorCommand();
        		command.execute();
        	}
        }
        
        @Override
        public void onCancel() {
            popup.hide();
        }
    }
	
}

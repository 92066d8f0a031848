/*
 * Base for commands that act on a fixed set of VMs with a set of activity commands, both given at
 * construction. execute builds a warning naming the VMs that the agent task table still reports as
 * processing. It passes that warning, together with the VMs and commands, to
 * prepareAndHandledUnmanagedCasesWarning. proceedCheckingPushAccount wraps a PushAccountChecker
 * whose proceed calls the subclass's doExecute, so the real work starts only once that check lets
 * it.
 */
package com.branovia.vmanage.server.client.modules.servers.actions.commands;

import com.branovia.model.shared.MachineId;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.controllers.PushAccountChecker;
import com.branovia.vmanage.server.client.model.CActivityCommand;
import com.branovia.vmanage.server.client.model.CModel;
import com.branovia.vmanage.server.client.model.CVm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public abstract  class ServersCommand extends AbstractAgentCommand {
	
	private final static ManagerMessages messages = GinInjector.INSTANCE.getMessages();

	protected Collection<CVm> vms;
	protected CActivityCommand[] commands;

	public ServersCommand(CActivityCommand[] commands,
			Collection<CVm> vms) {
		this.commands = commands;
		this.vms = vms;
	}

	@Override
	public void execute() {
		approveBeforeAction();
	}

	public abstract void doExecute();

	private void approveBeforeAction() {
		String warning = prepareServerInProcessWarning(vms);
		prepareAndHandledUnmanagedCasesWarning(vms, commands, messages, warning);
	}

	private String prepareServerInProcessWarning(Collection<CVm> vms) {
		StringBuilder builder = new StringBuilder();
		Set<MachineId> inProcess = GinInjector.INSTANCE.getAgentTaskTableController().getProcessingMachines();
		// When nothing is processing the builder stays empty and the method returns the empty
		// string, so no warning text is passed on.
		if (!inProcess.isEmpty()) {
			int count = 0;
			for (CVm vm : vms) {
				if (inProcess.contains(vm.getMachineId())) {
					// The cap is checked only before a later name is added. Eleven names are
					// appended (count reaches 11), and the twelfth in-process VM adds ", ..." and
					// ends the loop.
					if (builder.length() > 0) {
						builder.append(", ");
						// cut the list short once it gets long
						if (count > 10) {
							builder.append("...");
							break;
						}
					}
					builder.append(CModel.getVmName(vm));
					count += 1;
				}
			}
		}
		// The joined names go into the localized warning message; an empty builder yields ""
		// instead.
		return builder.length() > 0 ? messages.serversUnderActivityWarning(builder.toString()) : "";
	}

	
	@Override
	public void proceedCheckingPushAccount(Collection<CVm> vms, CActivityCommand[] commands){
		List<CVm> list = new ArrayList<>(vms);
		new PushAccountChecker(){
			@Override
			protected void proceed() {
				doExecute();
			}
		}.checkPushAccount(list);
	}
}

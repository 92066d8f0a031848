/*
 * Base for commands that act on the agents of selected servers and must warn about unmanaged ones
 * first. prepareUnmanagedCasesWarning groups the VM names by their unmanaged causes into an HTML
 * block. prepareAndHandledUnmanagedCasesWarning adds that block to a caller-supplied warning. If
 * the result is non-empty, it asks for confirmation in a DecisionDialog; otherwise it goes
 * straight to the subclass hook proceedCheckingPushAccount.
 */
package com.branovia.vmanage.server.client.modules.servers.actions.commands;

import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.branovia.model.shared.UnmanageCause;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.controllers.AbstractCommand;
import com.branovia.vmanage.server.client.model.CActivityCommand;
import com.branovia.vmanage.server.client.model.CModel;
import com.branovia.vmanage.server.client.model.CVm;
import com.branovia.vmanage.server.client.widgets.DecisionDialog;

import java.util.Collection;

public abstract class AbstractAgentCommand  extends AbstractCommand{

	
	/**
	 * Subclass hook reached after the user answers yes, or directly when there is nothing to warn
	 * about.
	 */
	protected abstract void proceedCheckingPushAccount(final Collection<CVm> vms, final CActivityCommand[] commands);
	
	
	protected void prepareAndHandledUnmanagedCasesWarning(final Collection<CVm> vms, final CActivityCommand[] commands,
			final ManagerMessages messages, String warning){
		String unManagedCasesWarnings = prepareUnmanagedCasesWarning(vms, messages);
		// The caller's warning and the unmanaged-cause block are shown together, so the dialog
		// appears if either one has text.
		warning += unManagedCasesWarnings;
		if (!Strings.isNullOrEmpty(warning)){
			
			SafeHtmlBuilder b = new SafeHtmlBuilder();
			b.appendHtmlConstant("<p align=left>");
			b.appendEscaped(messages.controllersSureToContinue());
			b.appendHtmlConstant("</p>");
			
			final DecisionDialog dialog = new DecisionDialog(warning + b.toSafeHtml().asString());
			dialog.setDecisionHandler(new DecisionDialog.Handler() {
				public void onYes() {
					proceedCheckingPushAccount(vms, commands);
				}
				public void onNo() {
					dialog.hide();
				}
			});
			dialog.center(); 
			
		} else {
			proceedCheckingPushAccount(vms, commands);
		}
	}

	
	public String prepareUnmanagedCasesWarning(Collection<CVm> vms, ManagerMessages messages) {
		
		// At most five names are listed per cause. For example, eight VMs with the same cause give
		// five names followed by ", and 3 more..".
		final int MAX_WM_COUNT = 5;
		SafeHtmlBuilder b = null;
		// A multimap keeps every VM name under each of its causes, so a VM with two causes is
		// listed twice, once per cause.
		Multimap<UnmanageCause, String> unmanagedVmNamesByReasons = ArrayListMultimap.create();
		for (CVm vm : vms) {
			if (vm.getUnmanagedCauses() != null && !vm.getUnmanagedCauses().isEmpty()) {
				for (UnmanageCause uc : vm.getUnmanagedCauses()) {
					unmanagedVmNamesByReasons.put(uc, vm.getName());
				}
			}
		}
		
		if(!unmanagedVmNamesByReasons.isEmpty()){
			b = new SafeHtmlBuilder();
			b.appendEscaped(messages.controllersSomeServersAreUnmanaged());
			b.appendHtmlConstant(": <br/>");
			for (UnmanageCause uc : unmanagedVmNamesByReasons.keySet()) {
				b.appendHtmlConstant("<br/>");
				b.appendEscaped(CModel.getCauseDescription(uc) + ":");
				b.appendHtmlConstant("<br/>");
				int count = 0;
				int hasMore = 0;
				for(String name : unmanagedVmNamesByReasons.get(uc)){
					// count is incremented before the test, so the sixth name triggers the break
					// and hasMore becomes the total minus five.
					if(++count > MAX_WM_COUNT) {
						hasMore = unmanagedVmNamesByReasons.get(uc).size() - MAX_WM_COUNT;
						break;
					}
					if(count > 1){
						b.appendEscaped(", ");
					}
					b.appendEscaped(name);
				} 
				if(hasMore > 0){
					b.appendEscaped(", and " + hasMore +" more..");
				}
				b.appendHtmlConstant("<br/>");
			}
			b.appendHtmlConstant("<br/>");
		}
		// Yields an empty string when no VM has any unmanaged cause, which lets the caller skip
		// the dialog.
		return b!=null? b.toSafeHtml().asString():"";
	}
	
	
}

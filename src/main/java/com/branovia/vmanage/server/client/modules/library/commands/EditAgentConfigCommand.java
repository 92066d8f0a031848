/*
 * Opens the package configuration dialog on a copy of a stored agent package, so edits go to the
 * copy; an unknown id does nothing.
 */
package com.branovia.vmanage.server.client.modules.library.commands;

import com.google.gwt.user.client.Command;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.UUID;
import com.branovia.vmanage.server.client.model.CAgentService;

public class EditAgentConfigCommand implements Command {

	private Long packageId;

	public EditAgentConfigCommand(Long packageId) {
		this.packageId = packageId;
	}

	@Override
	public void execute() {
		CAgentService aPackage = GinInjector.INSTANCE.getManagementPackagesController().getAgentPackage(packageId);

		if (null != aPackage){
			CAgentService aPackToEdit = aPackage.duplicate();
			// A fresh UUID keeps the copy distinct from the original package.
			aPackToEdit.setUuid(UUID.uuid());
			GinInjector.INSTANCE.getPackageManagementController().configureAndShow(aPackToEdit, false, false, false);
		}
	}
}

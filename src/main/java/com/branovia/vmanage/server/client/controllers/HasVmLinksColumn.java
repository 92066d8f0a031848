/*
 * Specializes link columns for VMs. Ids and names come from the VM, and a click opens that VM's
 * settings through the VMs table controller. The base list of link entities is empty, so no links
 * appear unless a subclass supplies the VMs.
 */
package com.branovia.vmanage.server.client.controllers;

import com.google.common.base.Function;
import com.branovia.model.shared.MachineId;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.model.CModel;
import com.branovia.vmanage.server.client.model.CVm;

import java.util.ArrayList;
import java.util.List;

public abstract class HasVmLinksColumn<T> extends HasLinksColumn<T, CVm> {

	public HasVmLinksColumn(Function<T, String> function) {
		super(function);
	}

	@Override
	protected Long getId(CVm object) {
		return object.getId();
	}

	@Override
	protected String getName(CVm vm) {
		// Returning null for a missing VM makes HasLinksColumn skip that entity.
		if (vm == null) {
			return null;
		}
		return CModel.getVmName(vm);
	}

	@Override
	protected void onLinkClicked(Long id) {
		GinInjector.INSTANCE.getVmsTableController().showVmSettings(id);
	}

	@Override
	protected List<CVm> getAllLinkEntities(T object) {
		return new ArrayList<CVm>();
	}

	protected abstract MachineId getTargetMachineId(T object);
}

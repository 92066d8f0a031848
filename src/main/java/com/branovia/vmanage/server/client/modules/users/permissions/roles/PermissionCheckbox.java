/*
 * Check box carrying the Permission it represents, so whoever reads its checked state knows which
 * permission it refers to.
 */
package com.branovia.vmanage.server.client.modules.users.permissions.roles;

import com.google.gwt.user.client.ui.CheckBox;
import com.branovia.model.shared.Permission;

public class PermissionCheckbox extends CheckBox
{
	private Permission permission;

	public PermissionCheckbox(Permission permission) {
		this.permission = permission;
	}
	
	public Permission getPermission() {
		return permission;
	}
	
}

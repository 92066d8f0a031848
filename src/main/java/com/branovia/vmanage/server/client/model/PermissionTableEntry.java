/*
 * Holds one row of a user-permission table: the user, that user's restriction, whether the user is
 * an administrator, and whether the user is new. It implements both Serializable and GWT's
 * IsSerializable so it can travel between client and server. duplicate copies the flags and the
 * restriction reference, but makes a separate copy of the user.
 */
package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.branovia.vmanage.server.client.modules.users.permissions.UserRestriction;

import java.io.Serializable;

public class PermissionTableEntry implements Serializable, IsSerializable {
	private UserRestriction userRestriction;
	private boolean isAdministrator;
	boolean  newUser; 
	
	private CUser user;
	
	public boolean isAdministrator() {
		return isAdministrator;
	}
	public void setAdministrator(boolean isAdministrator) {
		this.isAdministrator = isAdministrator;
	}
	public CUser getUser() {
		return user;
	}
	public void setUser(CUser user) {
		this.user = user;
	}
	public UserRestriction getUserRestriction() {
		return userRestriction;
	}
	public void setUserRestriction(UserRestriction userRestriction) {
		this.userRestriction = userRestriction;
	}
	public boolean isNewUser() {
		return newUser;
	}
	public void setNewUser(boolean newUser) {
		this.newUser = newUser;
	}
	
	public PermissionTableEntry duplicate() {
			// The restriction is shared with the original, while the user is copied through
			// CUser.duplicate.
			PermissionTableEntry duplicatePermissionTableEntry = new PermissionTableEntry();
			duplicatePermissionTableEntry.setUserRestriction(userRestriction);
			duplicatePermissionTableEntry.setAdministrator(isAdministrator);
			duplicatePermissionTableEntry.setNewUser(newUser);
			// The user must be set before duplicate is called, because duplicate is invoked on it.
			duplicatePermissionTableEntry.setUser(user.duplicate());
			return duplicatePermissionTableEntry;
	}
	
}

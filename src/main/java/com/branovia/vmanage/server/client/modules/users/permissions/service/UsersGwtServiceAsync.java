/*
 * Asynchronous twin of UsersGwtService. Every method takes the same arguments plus an
 * AsyncCallback typed to the synchronous return type, with Void where that type is void. Server
 * exceptions are not thrown from these calls; they are passed to the callback's onFailure.
 */
package com.branovia.vmanage.server.client.modules.users.permissions.service;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.branovia.vmanage.server.client.model.CLdapGroup;
import com.branovia.vmanage.server.client.model.CLdapUser;
import com.branovia.vmanage.server.client.model.PermissionTableEntry;

import java.util.List;

public interface UsersGwtServiceAsync {
	
	public void getUsers(AsyncCallback<List<PermissionTableEntry>> callback) ;

	public void createOrUpdateUser(PermissionTableEntry row,  AsyncCallback<Void> callback) ;

	void deleteUserOrGroup(Long userId, boolean isUser, AsyncCallback<Void> callback) ;

	void testUserExistenceAndPersist(String userName, AsyncCallback<CLdapUser> callback);

	void testGroupExistenceAndPersist(String groupName, AsyncCallback<CLdapGroup> callback);
}

/*
 * GWT RPC contract, served at services/gwtrpc/usersGwtService, for listing, saving and deleting
 * permission table rows and for looking up user and group names that come back as CLdapUser and
 * CLdapGroup. Clients reach it through UsersGwtServiceAsync. Checked exceptions declared here are
 * serialized back to the browser and arrive in the callback's onFailure.
 */
package com.branovia.vmanage.server.client.modules.users.permissions.service;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.branovia.model.shared.exceptions.ElementNotFoundException;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.model.shared.exceptions.WeakPasswordException;
import com.branovia.vmanage.server.client.model.BadUserNameException;
import com.branovia.vmanage.server.client.model.BadUserTypeException;
import com.branovia.vmanage.server.client.model.CLdapGroup;
import com.branovia.vmanage.server.client.model.CLdapUser;
import com.branovia.vmanage.server.client.model.EmailBusyException;
import com.branovia.vmanage.server.client.model.PermissionTableEntry;
import com.branovia.vmanage.server.client.model.ServersideWrapperException;
import com.branovia.vmanage.server.client.model.UsernameBusyException;

import java.util.List;

@RemoteServiceRelativePath("services/gwtrpc/usersGwtService")
public interface UsersGwtService extends RemoteService {

	public List<PermissionTableEntry> getUsers() throws ServersideWrapperException;

	/**
	 * Each declared exception is a separate failure the client can tell apart with instanceof in
	 * onFailure, so adding or removing one changes what callers must handle.
	 */
	public void createOrUpdateUser(PermissionTableEntry row) throws BadUserNameException, ElementNotFoundException, EmailBusyException, ServersideWrapperException, BadUserTypeException, UsernameBusyException,  PermissionException, IllegalArgumentException, WeakPasswordException ;

	void deleteUserOrGroup(Long userId, boolean isUser) throws IllegalArgumentException, ServersideWrapperException;
	
	public CLdapUser testUserExistenceAndPersist(String userName) throws ServersideWrapperException, IllegalArgumentException;

	public CLdapGroup testGroupExistenceAndPersist(String groupName) throws ServersideWrapperException, IllegalArgumentException;
}

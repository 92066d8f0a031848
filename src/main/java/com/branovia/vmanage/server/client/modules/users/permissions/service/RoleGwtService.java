/*
 * Synchronous GWT RPC contract for roles, served at services/gwtrpc/roleGwtService relative to the
 * module base URL. Clients call it through RoleGwtServiceAsync, whose methods must keep the same
 * names and parameter order.
 */
package com.branovia.vmanage.server.client.modules.users.permissions.service;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.branovia.vmanage.server.client.model.CRole;
import com.branovia.vmanage.server.client.model.ServersideWrapperException;

import java.util.List;

@RemoteServiceRelativePath("services/gwtrpc/roleGwtService")
public interface RoleGwtService extends RemoteService {
	
	public List<CRole> read() throws IllegalArgumentException, ServersideWrapperException;
	
	public void createOrUpdate(CRole role) throws IllegalArgumentException, ServersideWrapperException;
	
	public void delete(long id) throws IllegalArgumentException, ServersideWrapperException;
	 
}

package com.branovia.vmanage.server.client.modules.users.directories.service;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.branovia.vmanage.server.client.model.CLdapServer;
import com.branovia.vmanage.server.client.model.ServersideWrapperException;

import java.util.List;

/**
 * GWT-RPC service for LDAP directory settings, served at this path relative to the module base
 * URL.
 */
@RemoteServiceRelativePath("services/gwtrpc/ldapGwtService")
public interface LdapGwtService extends RemoteService {
	
	/**
	 * Add or update LDAPServer
	 * @param server  - server to save
	 * @throws IllegalArgumentException - if the argument is invalid
	 * @throws ServersideWrapperException - any exception on server side
	 */
	public void saveLdapServer(CLdapServer server) throws IllegalArgumentException, ServersideWrapperException;
	
	/**
	 * 
	 * @param serverId - id of server to delete
	 * @throws IllegalArgumentException - if the argument is invalid
	 * @throws ServersideWrapperException - any exception on server side
	 */
	public void removeLdapServer(Long serverId) throws IllegalArgumentException, ServersideWrapperException;
	
	/**
	 * 
	 * @return list of configured LDAP servers
	 * @throws ServersideWrapperException - any exception on server side
	 */
	public List<CLdapServer> getLdapServers() throws ServersideWrapperException;

}

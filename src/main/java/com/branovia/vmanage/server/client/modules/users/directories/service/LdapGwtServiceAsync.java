/*
 * Asynchronous counterpart of LdapGwtService: each call returns at once and later delivers the
 * result or the server-side failure to its AsyncCallback, with Void for save and remove.
 */
package com.branovia.vmanage.server.client.modules.users.directories.service;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.branovia.vmanage.server.client.model.CLdapServer;

import java.util.List;

public interface LdapGwtServiceAsync {

	public void saveLdapServer(CLdapServer server, AsyncCallback<Void> callback);

	public void removeLdapServer(Long serverId, AsyncCallback<Void> callback);

	public void getLdapServers(AsyncCallback<List<CLdapServer>> callback);

}

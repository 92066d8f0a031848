/*
 * Serves the LDAP-directory screens over GWT RPC as a RemoteServiceServlet, which
 * GwtServicesController registers and dispatches to. Every method requires the MANAGE_USERS
 * authority. The two write methods also publish a PERMISSION model-change event once their work is
 * done.
 */
package com.branovia.vmanage.server.gwtrpc;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.ldap.services.LdapServerService;
import com.branovia.core.users.services.NewUserService;
import com.branovia.model.LdapServer;
import com.branovia.model.shared.RefreshEventType;
import com.branovia.service.ModelChangeInformer;
import com.branovia.vmanage.server.client.model.CLdapServer;
import com.branovia.vmanage.server.client.modules.users.directories.service.LdapGwtService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;

@Controller
public class LdapGwtServiceImpl extends RemoteServiceServlet implements LdapGwtService {

	@Autowired
	private LdapServerService ldapServerService;

	@Autowired
	private NewUserService userService;

	@Autowired
	private ModelChangeInformer modelChangeInformer;

	@Autowired
	private AuthorizationService authorizationService;

	@Override
    @PreAuthorize("hasAuthority('MANAGE_USERS')")
	public void saveLdapServer(CLdapServer cServer) throws IllegalArgumentException {
		LdapServer server = CConvertor.convert(cServer);
		// A server without an id is treated as new and created; otherwise the stored one is
		// updated.
		if (cServer.getId() == null) {
			ldapServerService.create(server);
		} else {
			ldapServerService.update(server);
		}
		modelChangeInformer.modelChanged(RefreshEventType.PERMISSION);
	}

	@Override
    @PreAuthorize("hasAuthority('MANAGE_USERS')")
	public void removeLdapServer(Long serverId) throws IllegalArgumentException {
		LdapServer ldapServer = ldapServerService.readById(serverId);
		if (ldapServer != null) {
			// Users from this directory are deleted before the server itself, with the logged-in
			// user passed to the user service.
			userService.deleteByLdap(ldapServer, authorizationService.readLoggedInUser());
			ldapServerService.delete(ldapServer);
		}

		// The event is published even when no server matched serverId.
		modelChangeInformer.modelChanged(RefreshEventType.PERMISSION, 1);
	}

	@Override
    @PreAuthorize("hasAuthority('MANAGE_USERS')")
	public List<CLdapServer> getLdapServers() {
		// Reads every stored server and converts the list for the client in one step.
		return CConvertor.convertLdapServers(ldapServerService.read());
	}

}

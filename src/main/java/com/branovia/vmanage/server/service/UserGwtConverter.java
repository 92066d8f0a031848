/*
 * Builds the client-side CUser from a stored AppUser plus a supplied role set. It copies the
 * identity and status fields and converts groups through the LDAP converter. It never passes the
 * real API access key on, only a mask when a key exists.
 */
package com.branovia.vmanage.server.service;

import com.branovia.model.AppUser;
import com.branovia.vmanage.server.client.model.CRole;
import com.branovia.vmanage.server.client.model.CUser;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserGwtConverter {

	@Autowired
	private LdapGwtConverter ldapGwtConverter;

	public CUser convert(AppUser user, Set<CRole> cRoles) {
		CUser cUser = new CUser();
		cUser.setId(user.getId());
		cUser.setEmail(user.getEmail());
		cUser.setFirstName(user.getFirstName());
		cUser.setLastName(user.getLastName());
		cUser.setUsername(user.getUsername());
		// A null apiAccessAllowed leaves CUser's own default in place instead of being copied.
		if (user.getApiAccessAllowed() != null) {
			cUser.setApiAccessAllowed(user.getApiAccessAllowed());
		}

		//Return MASK for API Access Key.
		cUser.setApiAccessKey(user.getApiAccessKey() == null ? null : "********");

		cUser.setLdapAuth(user.getLdapAuth());
		cUser.setAppUserType(user.getType());
		// The Azure group name and ID are filled from the first name and username fields as they
		// stand.
		cUser.setAzureGroupName(user.getFirstName());
		cUser.setAzureGroupID(user.getUsername());
		cUser.setGroups(ldapGwtConverter.convertGroups(user.getGroups()));
		cUser.setAdmin(user.isAdmin());
		cUser.setcRoles(cRoles);
		cUser.setLastLogin(user.getLastLogin());
		cUser.setEnabled(user.isEnabled());

		return cUser;
	}

}

/*
 * Converts LDAP group entities into client CLdapGroup objects, copying id, name, enabled flag and
 * the LDAP server's domain. convertGroups keeps input order.
 */
package com.branovia.vmanage.server.service;

import com.branovia.model.LdapGroup;
import com.branovia.vmanage.server.client.model.CLdapGroup;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class LdapGwtConverter {

    public List<CLdapGroup> convertGroups(List<LdapGroup> groups) {
        List<CLdapGroup> result = new ArrayList<>();
        for (LdapGroup e : groups) {
            result.add(convert(e));
        }
        return result;
    }

    public CLdapGroup convert(LdapGroup group) {
        CLdapGroup cGroup = new CLdapGroup();
        cGroup.setId(group.getId());
        cGroup.setName(group.getName());
        // Requires every group to have an LDAP server; a null server throws NullPointerException.
        cGroup.setDomain(group.getLdapServer().getDomain());
        cGroup.setEnabled(group.isEnabled());
        return cGroup;
    }

}

/*
 * Gives GWT clients management of local users, domain users and domain groups, plus their
 * permission entries. Every operation delegates to UserGwtServiceTransactional. This class parses
 * the domain-qualified names the client sends and picks which transactional method to call. Only
 * createOrUpdateUser raises a refresh event, PERMISSION, once the chosen write returns. Names that
 * do not parse are rejected with IllegalArgumentException, whose text is a localized message
 * containing the input.
 */
package com.branovia.vmanage.server.gwtrpc;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.branovia.core.ldap.entities.DomainUser;
import com.branovia.core.localization.services.Messages;
import com.branovia.model.shared.RefreshEventType;
import com.branovia.model.shared.exceptions.ElementNotFoundException;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.model.shared.exceptions.WeakPasswordException;
import com.branovia.service.ModelChangeInformer;
import com.branovia.vmanage.server.client.model.BadUserNameException;
import com.branovia.vmanage.server.client.model.CLdapGroup;
import com.branovia.vmanage.server.client.model.CLdapUser;
import com.branovia.vmanage.server.client.model.EmailBusyException;
import com.branovia.vmanage.server.client.model.PermissionTableEntry;
import com.branovia.vmanage.server.client.model.UsernameBusyException;
import com.branovia.vmanage.server.client.modules.users.permissions.service.UsersGwtService;
import com.branovia.vmanage.server.service.UserGwtServiceTransactional;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class UsersGwtServiceImpl extends RemoteServiceServlet implements UsersGwtService {

    @Autowired
    private UserGwtServiceTransactional userGwtServiceTransactional;
    @Autowired
    private ModelChangeInformer modelChangeInformer;

    @Override
    public List<PermissionTableEntry> getUsers() {
        return userGwtServiceTransactional.getUsers();
    }

    @Override
    public void deleteUserOrGroup(Long id, boolean isDomainGroup) throws IllegalArgumentException {
        // The flag chooses whether the id is treated as an LDAP group or as a user.
        if (isDomainGroup) {
            userGwtServiceTransactional.deleteLdapGroup(id);
        } else {
            userGwtServiceTransactional.deleteUser(id);
        }
    }

    @Override
    public CLdapGroup testGroupExistenceAndPersist(String groupNameWithDomain) throws IllegalArgumentException {
        String[] groupInfo = groupNameWithDomain.split("@");
        if (groupInfo.length != 2) {
            throw new IllegalArgumentException(Messages.message("ldap_not_domain_group", groupNameWithDomain));
        } else {
            String samAccountName = groupInfo[0];
            String domain = groupInfo[1];
            return userGwtServiceTransactional.testGroupExistenceAndPersist(samAccountName, domain);
        }
    }

    @Override
    public CLdapUser testUserExistenceAndPersist(String userNameWithDomain) throws IllegalArgumentException {
        // DomainUser does its own parsing of the name. A false result from build() is reported as
        // a name that is not a domain user.
        DomainUser domainUser = new DomainUser(userNameWithDomain);
        if (domainUser.build()) {
            return userGwtServiceTransactional.testUserExistenceAndPersist(domainUser);
        } else {
            throw new IllegalArgumentException(Messages.message("ldap_not_domain_user", userNameWithDomain));
        }
    }

    @Override
    public void createOrUpdateUser(PermissionTableEntry permissionTableEntry) throws BadUserNameException, ElementNotFoundException, EmailBusyException, UsernameBusyException, PermissionException, IllegalArgumentException, WeakPasswordException {
        // Switching on a null restriction throws NullPointerException. A restriction not listed
        // here performs no write, but the PERMISSION event below is still raised.
        switch (permissionTableEntry.getUserRestriction()) {
            case LOCAL_USERS:
                userGwtServiceTransactional.createOrUpdateLocalUser(permissionTableEntry);
                break;
            case DOMAIN_USERS:
                userGwtServiceTransactional.createOrUpdateDomainUser(permissionTableEntry);
                break;
            case DOMAIN_GROUPS:
                userGwtServiceTransactional.createOrUpdateDomainGroup(permissionTableEntry);
                break;
            case AZURE_GROUPS:
                userGwtServiceTransactional.createOrUpdateAzureGroup(permissionTableEntry);
                break;
        }
        // Raised after whichever branch ran, so clients reload the permission table.
        modelChangeInformer.modelChanged(RefreshEventType.PERMISSION);
    }
}

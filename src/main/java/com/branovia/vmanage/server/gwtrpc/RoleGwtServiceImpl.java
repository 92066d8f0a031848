/*
 * Gives GWT clients listing, create-or-update and deletion of roles. Reads run inside the
 * transactional executor and turn each domain Role into a client CRole. Each write calls the role
 * service and then raises the ROLES_UPDATED and PERMISSION refresh events, so listeners reload
 * both roles and permissions.
 */
package com.branovia.vmanage.server.gwtrpc;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.branovia.commons.jpa.TransactionalExecutor;
import com.branovia.core.authorization.services.RoleService;
import com.branovia.model.Role;
import com.branovia.model.shared.Permission;
import com.branovia.model.shared.RefreshEventType;
import com.branovia.service.ModelChangeInformer;
import com.branovia.vmanage.server.client.model.CRole;
import com.branovia.vmanage.server.client.modules.users.permissions.service.RoleGwtService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;

@Controller
public class RoleGwtServiceImpl extends RemoteServiceServlet implements
        RoleGwtService {

    @Autowired
    private RoleService roleService;
    @Autowired
    private ModelChangeInformer modelChangeInformer;
    @Autowired
    private TransactionalExecutor txExecutor;

    @Override
    public List<CRole> read() throws IllegalArgumentException {
        return txExecutor.invoke(() -> {
            List<Role> roles = roleService.read();
            // Sized to the role count because exactly one CRole is added per Role.
            List<CRole> cRoles = new ArrayList<CRole>(roles.size());
            for (Role role : roles) {
                cRoles.add(CConvertor.convert(role));
            }
            return cRoles;
        });
    }

    @Override
    @Transactional
    public void createOrUpdate(CRole role)  throws IllegalArgumentException {
        // Copies the client's permissions into a List, which is the form the role service takes
        // for both create and update.
        List<Permission> permissions = new ArrayList<>(role.getPermissions());
        // A null id marks a new role; otherwise the name and permissions are both rewritten within
        // this one transaction.
        if (role.getId() == null) {
            roleService.create(role.getName(), permissions);
        } else {
            roleService.updateName(role.getId(), role.getName());
            roleService.updatePermissions(role.getId(), permissions);
        }
        modelChangeInformer.modelChanged(RefreshEventType.ROLES_UPDATED);
        modelChangeInformer.modelChanged(RefreshEventType.PERMISSION);
    }

    @Override
    public void delete(long id) throws IllegalArgumentException {
        // The service deletes a batch of ids, so the single id is wrapped in a one-element array.
        roleService.delete(new long[]{id});
        modelChangeInformer.modelChanged(RefreshEventType.ROLES_UPDATED);
        modelChangeInformer.modelChanged(RefreshEventType.PERMISSION);
    }
}

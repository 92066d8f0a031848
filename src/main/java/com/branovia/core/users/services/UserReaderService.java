package com.branovia.core.users.services;

import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.users.repositories.AppUserRepository;
import com.branovia.model.AppUser;
import com.branovia.model.shared.Permission;
import com.branovia.model.shared.exceptions.PermissionException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads users by id.
 */
@Service
public class UserReaderService {

    @Autowired
    private AppUserRepository userRepository;

    @Autowired
    private AuthorizationService authorizationService;

    /**
     * The user with that id, or null. A secured read is allowed to the user itself and to users
     * who manage users; an unsecured one (work the server does on its own) to anyone.
     */
    @Transactional(readOnly = true)
    public AppUser readById(Long id, boolean secured) {
        // A null id returns null before any permission check, so even a secured call with a null
        // id never throws.
        if (id == null) {
            return null;
        }
        if (secured) {
            AppUser loggedInUser = authorizationService.readLoggedInUser();
            // A secured read with no logged-in user is refused. Reading your own id needs no
            // MANAGE_USERS permission.
            boolean allowed = loggedInUser != null && (id.equals(loggedInUser.getId())
                    || authorizationService.hasPermission(loggedInUser, Permission.MANAGE_USERS));
            if (!allowed) {
                throw new PermissionException();
            }
        }
        // This runs only after the check has passed, so a refused caller gets the exception
        // whether or not the user exists.
        return userRepository.findById(id).orElse(null);
    }
}

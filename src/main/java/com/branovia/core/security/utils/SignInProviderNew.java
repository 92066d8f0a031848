package com.branovia.core.security.utils;

import com.branovia.core.users.repositories.AppUserRepository;
import com.branovia.model.AppUser;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Component;

/**
 * The user signed in on the current thread, and signing a user in on it.
 */
@Component
public class SignInProviderNew {

    @Autowired
    private AppUserRepository userRepository;

    /**
     * The signed-in user as stored now (attached when a transaction is open), or null when
     * nobody is signed in or the signed-in name is not a stored user. The system user, which is
     * not stored, is returned as it is.
     */
    public AppUser getLoggedInUser() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // An anonymous token counts as nobody signed in.
        if (authentication == null || authentication instanceof AnonymousAuthenticationToken) {
            return null;
        }
        Object principal = authentication.getPrincipal();
        // A stored principal is read again by id, so changes made since sign-in are seen and a
        // deleted user gives null.
        if (principal instanceof AppUser) {
            AppUser user = (AppUser) principal;
            // a user that is not stored (the system user work runs as) is returned as it is
            return user.getId() == null ? user : userRepository.findById(user.getId()).orElse(null);
        }
        String username;
        // Other principals are found by name: the UserDetails name, or else the authentication's
        // name.
        if (principal instanceof UserDetails) {
            username = ((UserDetails) principal).getUsername();
        } else {
            username = authentication.getName();
        }
        return username == null ? null : userRepository.findByUsername(username);
    }

    /**
     * Signs the user in on the current thread, with the user's authorities.
     */
    public void signIn(AppUser user) {
        // A new context instead of changing the current one, so a context saved elsewhere
        // (UserLoginTemplate's former one) stays as it was.
        SecurityContext context = SecurityContextHolder.createEmptyContext();
        // No credentials are kept; user must not be null.
        context.setAuthentication(new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities()));
        SecurityContextHolder.setContext(context);
    }
}

package com.branovia.core.users.services;

import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.model.AppUser;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The user details of the REST API's HTTP Digest authentication: the secret is the user's API
 * access key in clear, so only users allowed to use the API and holding a key are found.
 */
@Service("restUserDetailsService")
public class RestUserDetailsService implements UserDetailsService {

    @Autowired
    private NewUserService userService;

    @Autowired
    private SecureStringService secureStringService;

    @Override
    @Transactional(readOnly = true)
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        // Also loads the user's authorities, so they can be used below.
        AppUser user = userService.readByUserName(username);
        // A null API flag counts as not allowed.
        if (user == null || !Boolean.TRUE.equals(user.getApiAccessAllowed())
                || SecureString.isNullOrEmpty(user.getApiAccessKey())) {
            throw new UsernameNotFoundException("No REST API user named " + username);
        }
        return User.withUsername(user.getUsername())
                .password(secureStringService.read(user.getApiAccessKey()))
                .authorities(user.getAuthorities())
                .disabled(!user.isEnabled())
                .build();
    }
}

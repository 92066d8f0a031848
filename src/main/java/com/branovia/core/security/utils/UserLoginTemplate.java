/*
 * Runs a callback signed in as the given user on the current thread, then restores the thread's
 * earlier security context even when the callback throws. The earlier context stays intact because
 * SignInProviderNew.signIn installs a new context instead of changing the current one.
 */
package com.branovia.core.security.utils;

import com.branovia.model.AppUser;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * Runs work signed in as a given user, then puts the thread's former security context back.
 */
@Component
public class UserLoginTemplate {

    @FunctionalInterface
    public interface SecurityTemplateCallback<T> {
        T doInSecurityContext();
    }

    @Autowired
    private SignInProviderNew signInProvider;

    public <T> T invokeSecured(SecurityTemplateCallback<T> callback, AppUser user) {
        // Held by reference; signIn replaces the holder's context rather than modifying this
        // object.
        SecurityContext previous = SecurityContextHolder.getContext();
        try {
            signInProvider.signIn(user);
            return callback.doInSecurityContext();
        } finally {
            SecurityContextHolder.setContext(previous);
        }
    }
}

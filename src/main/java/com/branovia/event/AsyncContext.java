package com.branovia.event;

import com.branovia.model.AppUser;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * Runs work that no user asked for (scheduled jobs, callbacks, a password restore) as the system
 * user: an administrator named "system" that is not stored (its id is null), so it holds every
 * permission. The work runs on the caller's thread, and the caller's security context is put back
 * afterwards.
 */
@Component
public class AsyncContext {

    private static final String SYSTEM_USER_NAME = "system";

    public void runAsSystemUser(Runnable work) {
        // Kept so the finally block puts back exactly the caller's context.
        SecurityContext previous = SecurityContextHolder.getContext();
        // A new context, so the caller's context object is not changed.
        SecurityContext context = SecurityContextHolder.createEmptyContext();
        AppUser systemUser = new AppUser();
        systemUser.setUsername(SYSTEM_USER_NAME);
        systemUser.setAdmin(true);
        systemUser.setEnabled(true);
        // No credentials. Authorities are read after the admin and enabled flags are set.
        context.setAuthentication(new UsernamePasswordAuthenticationToken(systemUser, null, systemUser.getAuthorities()));
        SecurityContextHolder.setContext(context);
        try {
            work.run();
        } finally {
            // Restored even when the work throws, so the system user does not stay on the thread.
            SecurityContextHolder.setContext(previous);
        }
    }
}

package com.branovia.vmanage.server.client.model;

import org.springframework.security.core.AuthenticationException;

/**
 * Rejects a login that passed the identity provider but may not use the application, for example
 * a user none of whose groups is enabled. Server-side only: it is a Spring Security
 * AuthenticationException so the login failure handling reports it like any other failed login.
 */
public class AppAuthenticationException extends AuthenticationException {

    private static final long serialVersionUID = 1L;

    /**
     * No cause is taken; the message alone describes the refusal.
     */
    public AppAuthenticationException(String message) {
        super(message);
    }
}

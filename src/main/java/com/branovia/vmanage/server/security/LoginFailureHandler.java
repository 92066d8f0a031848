package com.branovia.vmanage.server.security;

import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;

/**
 * Sends a user whose login failed back to the failure page.
 */
public class LoginFailureHandler extends SimpleUrlAuthenticationFailureHandler {
}

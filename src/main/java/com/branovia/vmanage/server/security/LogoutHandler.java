package com.branovia.vmanage.server.security;

import org.springframework.security.web.authentication.logout.SimpleUrlLogoutSuccessHandler;

/**
 * Sends a user who has logged out to the logged-out page.
 */
public class LogoutHandler extends SimpleUrlLogoutSuccessHandler {
}

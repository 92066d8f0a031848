package com.branovia.vmanage.server.security;

import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler;

/**
 * Sends a user who has just logged in on to the page asked for, or to the default page, through
 * the redirect strategy it is given.
 */
public class LoginSuccessHandler extends SavedRequestAwareAuthenticationSuccessHandler {
}

package com.branovia.vmanage.server.security;

import com.branovia.core.users.services.NewUserService;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler;

/**
 * Records the time of the login on the user, then sends the user on to the page asked for, or to
 * the default page, through the redirect strategy it is given.
 */
public class LoginSuccessHandler extends SavedRequestAwareAuthenticationSuccessHandler {

    @Autowired
    private NewUserService userService;

    @Override
    public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response,
            Authentication authentication) throws ServletException, IOException {
        // The login is recorded before the redirect. If recordLogin throws, super never runs and
        // the user is not sent on. The user is found by the authentication's name.
        userService.recordLogin(authentication.getName());
        super.onAuthenticationSuccess(request, response, authentication);
    }
}

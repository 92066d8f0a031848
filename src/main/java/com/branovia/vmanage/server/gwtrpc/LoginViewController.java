/*
 * Handles GET on the login page and chooses between the login view and a redirect to the
 * first-admin setup page. It reads the current Spring Security authentication. When that
 * authentication is anonymous or has no authorities, and userService still allows creating the
 * first user, the browser is redirected to the setup page. The redirect carries the URL-encoded
 * initial secret description from systemMetadataService when one exists. Every other case renders
 * the "login" view.
 */
package com.branovia.vmanage.server.gwtrpc;

import com.branovia.core.configurations.services.BranoviaSystemMetadataService;
import com.branovia.vmanage.server.service.UserService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class LoginViewController {

    private static final String REDIRECT_CREATE_FIRST_ADMIN_USER_HTML = "redirect:/setAdminPassword.html";

    private static final String LOGIN_VIEW_NAME = "login";

    private UserService userService;
    private BranoviaSystemMetadataService systemMetadataService;

    @Autowired
    public LoginViewController(UserService userService, BranoviaSystemMetadataService systemMetadataService) {
        this.userService = userService;
        this.systemMetadataService = systemMetadataService;
    }

    /**
     * Mapped to both "/login" and "login.htm".
     */
    @RequestMapping(method = RequestMethod.GET, value = {"/login", "login.htm"})
    String logInCheck(Model model, String error, String logout) {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        // An authentication with a null or empty authority collection is treated the same as an
        // anonymous one.
        boolean noAuthorities = null == auth.getAuthorities() || auth.getAuthorities().isEmpty();
        boolean anonymous = auth instanceof AnonymousAuthenticationToken;
        if (noAuthorities || anonymous) {
            return handleUnauthenticated();
        }
        return LOGIN_VIEW_NAME;
    }

    private String handleUnauthenticated() {
        if (userService.isAllowedToCreateFirstUser()) {
            return getFirstUserUrl();
        } else {
            return "login";
        }
    }

    /**
     * Builds the redirect target. For example, the description "Installer key" gives
     * "redirect:/setAdminPassword.html?initialSecretFieldLabel=Installer+key", since URLEncoder
     * encodes spaces as plus signs.
     */
    private String getFirstUserUrl() {
        String url = REDIRECT_CREATE_FIRST_ADMIN_USER_HTML;
        String initialSecretSourceDescription = systemMetadataService.getInitialSecretSourceDescription();
        if (initialSecretSourceDescription != null) {
            try {
                String urlEncodedDescription = URLEncoder.encode(initialSecretSourceDescription, "utf8");
                url = url + "?initialSecretFieldLabel=" + urlEncodedDescription;
            } catch (UnsupportedEncodingException e) {
                // "utf8" is an alias of UTF-8, which every Java platform must support, so this
                // only wraps the checked exception that encode declares.
                throw new RuntimeException(e);
            }
        }
        return url;
    }

}

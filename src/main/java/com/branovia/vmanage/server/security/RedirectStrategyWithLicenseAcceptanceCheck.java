package com.branovia.vmanage.server.security;

import com.branovia.core.users.services.NewUserService;
import com.branovia.model.AppUser;
import com.branovia.rest.RestUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.RedirectStrategy;

/**
 * Sends a user who has logged in but not yet accepted the licence agreement to the acceptance
 * page, which is given the original target as "next"; everyone else goes where asked. The
 * redirects themselves are made by the fallback strategy.
 */
public class RedirectStrategyWithLicenseAcceptanceCheck implements RedirectStrategy {

    @Autowired
    private NewUserService userService;

    private String acceptLicenseUrl;

    private RedirectStrategy fallbackStrategy;

    @Override
    public void sendRedirect(HttpServletRequest request, HttpServletResponse response, String url) throws IOException {
        // Only an authenticated user who has not yet accepted is diverted. Anonymous requests, and
        // names with no user, go straight to url.
        if (mustAcceptLicense()) {
            // next is the target without the context path, URL-encoded as UTF-8. For example,
            // "/app/servers" under "/app" becomes "/servers", sent as next=%2Fservers.
            String next = toPathWithinWebapp(request, url);
            fallbackStrategy.sendRedirect(request, response,
                    acceptLicenseUrl + "?next=" + URLEncoder.encode(next, StandardCharsets.UTF_8));
        } else {
            fallbackStrategy.sendRedirect(request, response, url);
        }
    }

    private boolean mustAcceptLicense() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null || !authentication.isAuthenticated()) {
            return false;
        }
        Object principal = authentication.getPrincipal();
        // An AppUser principal without an id is looked up again by name, as is a principal of any
        // other type.
        AppUser user = principal instanceof AppUser && ((AppUser) principal).getId() != null
                ? (AppUser) principal : userService.readByUserName(authentication.getName());
        return user != null && !userService.isLicenseAccepted(user);
    }

    /**
     * The target as a path inside the web application (without the context path).
     */
    private static String toPathWithinWebapp(HttpServletRequest request, String url) {
        String path = RestUtils.toPathWithinWebapp(url);
        String contextPath = request.getContextPath();
        // The trailing slash in the test keeps "/application" from being cut under context "/app";
        // a path of just "/app" is left whole.
        if (!contextPath.isEmpty() && path.startsWith(contextPath + "/")) {
            path = path.substring(contextPath.length());
        }
        return path;
    }

    /**
     * acceptLicenseUrl and fallbackStrategy must both be set before the first redirect.
     */
    public void setAcceptLicenseUrl(String acceptLicenseUrl) {
        this.acceptLicenseUrl = acceptLicenseUrl;
    }

    public void setFallbackStrategy(RedirectStrategy fallbackStrategy) {
        this.fallbackStrategy = fallbackStrategy;
    }
}

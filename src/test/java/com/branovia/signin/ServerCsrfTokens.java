package com.branovia.signin;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.test.web.support.WebTestUtils;
import org.springframework.security.web.csrf.CookieCsrfTokenRepository;
import org.springframework.security.web.csrf.LazyCsrfTokenRepository;
import org.springframework.web.context.WebApplicationContext;

/**
 * spring-security-test's csrf() request post-processor, used by other tests of the shared context,
 * swaps the token repository of the web chain's CSRF filter for a session-based one for good.
 * Tests of the real login pages put the server's own cookie repository back first.
 */
public final class ServerCsrfTokens {

    private ServerCsrfTokens() {
    }

    public static void restore(WebApplicationContext context) {
        // The GET /login request only selects the filter chain whose CSRF filter gets the
        // repository. It is the lazy cookie repository with a cookie that is not HttpOnly.
        WebTestUtils.setCsrfTokenRepository(new MockHttpServletRequest(context.getServletContext(), "GET", "/login"),
                new LazyCsrfTokenRepository(CookieCsrfTokenRepository.withHttpOnlyFalse()));
    }
}

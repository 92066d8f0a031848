/*
 * Checks signed REST calls before the controllers see them. When the user and digest headers are
 * both absent the request passes on untouched; otherwise the body is buffered in a
 * CachedBodyRequest, and a RestAuthenticationToken built from user, digest, timestamp, method,
 * context-relative path and body is handed to the AuthenticationManager. Success puts the result
 * into a fresh SecurityContext and sends the buffered request down the chain; failure clears the
 * context and answers 401.
 */
package com.branovia.vmanage.server.rest.auth;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.servlet.FilterChain;
import javax.servlet.ReadListener;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.util.StreamUtils;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Authenticates a REST API call signed with the user's API access key: the request carries the
 * user name, the time (epoch seconds) and the digest in the headers below, and the digest is the
 * Base64 SHA-256 of "key;timestamp;user;METHOD;path;body;key" (path without the query, body
 * empty when there is none). Requests without these headers pass on unchanged to the other
 * authentications of the chain.
 */
public class RestAuthenticationFilter extends OncePerRequestFilter {

    public static final String USER_HEADER = "X-Api-User";
    public static final String TIMESTAMP_HEADER = "X-Api-Timestamp";
    public static final String DIGEST_HEADER = "X-Api-Digest";

    private static final Logger log = LoggerFactory.getLogger(RestAuthenticationFilter.class);

    private final AuthenticationManager authenticationManager;

    public RestAuthenticationFilter(AuthenticationManager authenticationManager) {
        this.authenticationManager = authenticationManager;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        String user = request.getHeader(USER_HEADER);
        String digest = request.getHeader(DIGEST_HEADER);
        // A request with only one of the two headers, or with no timestamp, is not let through
        // here but goes on to the authentication manager.
        if (user == null && digest == null) {
            chain.doFilter(request, response);
            return;
        }
        // Buffered here, before the token is built, since reading the original stream for the
        // token would leave nothing for the controller.
        CachedBodyRequest cachedRequest = new CachedBodyRequest(request);
        // An empty body becomes null, not an empty string, in the token.
        String body = cachedRequest.body.length == 0 ? null : new String(cachedRequest.body, StandardCharsets.UTF_8);
        // Path relative to the application: with context "/vmanage" and URI
        // "/vmanage/rest/servers" this yields "/rest/servers"; getRequestURI leaves out the query
        // string.
        String path = request.getRequestURI().substring(request.getContextPath().length());
        RestAuthenticationToken token = new RestAuthenticationToken(user, digest, request.getHeader(TIMESTAMP_HEADER),
                request.getMethod(), path, body);
        try {
            Authentication authentication = authenticationManager.authenticate(token);
            // A new context is installed rather than mutating the current one, so any context
            // object shared elsewhere is left as it was.
            SecurityContext context = SecurityContextHolder.createEmptyContext();
            context.setAuthentication(authentication);
            SecurityContextHolder.setContext(context);
        } catch (AuthenticationException e) {
            SecurityContextHolder.clearContext();
            log.debug("REST API authentication failed: {}", e.getMessage());
            // Ends the request with 401 and the exception message; the chain is not continued.
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
            return;
        }
        // The wrapper, not the original request, goes on, so the controller reads the buffered
        // body.
        chain.doFilter(cachedRequest, response);
    }

    /**
     * The request with its body read once, so that both the digest and the controller see it.
     */
    private static final class CachedBodyRequest extends HttpServletRequestWrapper {

        private final byte[] body;

        private CachedBodyRequest(HttpServletRequest request) throws IOException {
            super(request);
            this.body = StreamUtils.copyToByteArray(request.getInputStream());
        }

        @Override
        public ServletInputStream getInputStream() {
            // Each call starts a fresh stream at the first byte, so the body can be read any
            // number of times.
            ByteArrayInputStream in = new ByteArrayInputStream(body);
            return new ServletInputStream() {
                @Override
                public boolean isFinished() {
                    return in.available() == 0;
                }

                @Override
                public boolean isReady() {
                    return true;
                }

                @Override
                public void setReadListener(ReadListener readListener) {
                    // Only blocking reads are offered; registering a listener throws.
                    throw new UnsupportedOperationException();
                }

                @Override
                public int read() {
                    return in.read();
                }
            };
        }

        @Override
        public BufferedReader getReader() {
            // Always decodes as UTF-8, whatever character encoding the request declares.
            return new BufferedReader(new InputStreamReader(getInputStream(), StandardCharsets.UTF_8));
        }
    }
}

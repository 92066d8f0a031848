/*
 * Servlet filter that sets X-Frame-Options to SAMEORIGIN on each response and then passes the
 * request along the chain.
 */
package com.branovia.vmanage.server.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Lets only pages of this server frame the server's pages.
 */
public class XFrameFilter implements Filter {

    /**
     * The header is set before the chain runs, while the response is not yet committed.
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        ((HttpServletResponse) response).setHeader("X-Frame-Options", "SAMEORIGIN");
        chain.doFilter(request, response);
    }
}

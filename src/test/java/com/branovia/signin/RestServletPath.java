package com.branovia.signin;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.MappingMatch;

import org.springframework.mock.web.MockHttpServletMapping;
import org.springframework.test.web.servlet.request.RequestPostProcessor;

/**
 * Makes a MockMvc request look as if the container had mapped it through the dispatcher
 * servlet's "/rest/*" mapping, as it does when served: Spring MVC then matches the path inside
 * the mapping ("/rest/rest-api/init/user" is the handler "/rest-api/init/user").
 */
public final class RestServletPath {

    private static final String PREFIX = "/rest";

    private RestServletPath() {
    }

    public static RequestPostProcessor rest() {
        return request -> {
            request.setServletPath(PREFIX);
            // The request URI must start with "/rest": "/rest/rest-api/tasks" gives the path info
            // "/rest-api/tasks", and a URI shorter than the prefix throws.
            request.setPathInfo(request.getRequestURI().substring(PREFIX.length()));
            request.setAttribute(RequestDispatcher.INCLUDE_MAPPING,
                    new MockHttpServletMapping("", PREFIX + "/*", "dispatcherServlet", MappingMatch.PATH));
            return request;
        };
    }
}

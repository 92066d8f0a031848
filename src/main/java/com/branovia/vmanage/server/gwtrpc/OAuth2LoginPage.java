package com.branovia.vmanage.server.gwtrpc;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The login page that the Azure AD sign-in (WebSecurityConfig.SecurityConfig) names, /oauth2/login:
 * a link to the sign-in at Azure AD. It is a servlet of its own because the dispatcher servlet is
 * mapped to its own paths only (WebContextConfig).
 */
@Configuration
public class OAuth2LoginPage {

    @Bean
    public ServletRegistrationBean<Servlet> oauth2LoginPageRegistration() {
        // Registered on this one path only, under its own name, beside the dispatcher servlet.
        ServletRegistrationBean<Servlet> registration = new ServletRegistrationBean<>(new PageServlet(), "/oauth2/login");
        registration.setName("oauth2LoginPage");
        return registration;
    }

    /**
     * Only GET is answered; other methods get HttpServlet's default error answer.
     */
    static class PageServlet extends HttpServlet {

        private static final long serialVersionUID = 1L;

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            response.setContentType("text/html;charset=UTF-8");
            // The link includes the context path so it works when the server is not deployed at
            // the root. /oauth2/authorization/azure starts Spring Security's login with the client
            // registered as azure.
            response.getWriter().write("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"UTF-8\">\n"
                    + "<title>Log in - Management Server</title>\n</head>\n<body>\n<h1>Management Server</h1>\n"
                    + "<p><a href=\"" + request.getContextPath() + "/oauth2/authorization/azure\">Log in with Azure AD</a></p>\n"
                    + "</body>\n</html>\n");
        }
    }
}

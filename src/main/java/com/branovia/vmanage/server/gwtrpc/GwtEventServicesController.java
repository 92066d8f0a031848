/*
 * Hooks the GWT event service servlet into Spring MVC: requests to the mapped paths are handed
 * straight to EventServiceImpl.service. The servlet is a Spring bean, so this controller starts it
 * by hand in afterPropertiesSet, passing an inner ServletConfig. That config reports a fixed
 * servlet name, the ServletContext Spring injected, and init parameters from an empty Properties.
 * Spring calls setServletContext before afterPropertiesSet, so the context is set by the time init
 * runs.
 */
package com.branovia.vmanage.server.gwtrpc;

import de.novanic.eventservice.service.EventServiceImpl;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.context.ServletContextAware;

/**
 * Forwards GWT event service requests to the event service servlet.
 */
@Controller
@RequestMapping(value = {"", "/gwteventservice", "/com.branovia.vmanage.server.ManagementServer/gwteventservice"})
public class GwtEventServicesController implements ServletContextAware, InitializingBean {
    // The name the event servlet sees from getServletName.
    private static final String GWT_SERVICES_SERVLET_NAME = "gwtEventServices";

    @Autowired
    private EventServiceImpl eventServiceImpl;

    // Access via getServletContext().
    private ServletContext servletContext;

    // Nothing in this class adds entries, so getInitParameter returns null and the parameter-name
    // enumeration is empty.
    private Properties initParameters = new Properties();


    // Must run before any request is served, because service relies on the config given to init
    // here.
    public void afterPropertiesSet() throws Exception {
        eventServiceImpl.init(new DelegatingServletConfig());
    }

    @RequestMapping
    public void gwtServiceHandler(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        eventServiceImpl.service(request, response);
    }

    public void setServletContext(final ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    // A non-static inner class, so it reads the controller's servletContext and initParameters at
    // call time rather than copying them.
    private class DelegatingServletConfig implements ServletConfig {
        public String getServletName() {
            return GWT_SERVICES_SERVLET_NAME;
        }

        public ServletContext getServletContext() {
            return servletContext;
        }

        public String getInitParameter(final String paramName) {
            return initParameters.getProperty(paramName);
        }

        /**
         * Properties.keys yields an Enumeration of Object, and the raw return type matches the
         * ServletConfig method signature.
         */
        public Enumeration getInitParameterNames() {
            return initParameters.keys();
        }
    }
}

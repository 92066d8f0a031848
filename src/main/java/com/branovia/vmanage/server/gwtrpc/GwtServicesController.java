/*
 * Routes GWT RPC requests under /gwtrpc/{serviceName} to the RemoteService beans that Spring
 * injects. Once injection is done, afterPropertiesSet registers each service under a short name
 * taken from its interface's @RemoteServiceRelativePath and initialises it as a servlet.
 * gwtServiceHandler then looks that name up on every request. The servlets map is written only
 * during that startup pass and is read afterwards, so registration must finish before requests
 * arrive.
 */
package com.branovia.vmanage.server.gwtrpc;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.google.gwt.user.server.rpc.RemoteServiceServlet;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/gwtrpc")
public class GwtServicesController {

	private static final String GWT_SERVICES_SERVLET_NAME = "gwtServices";

	private static final String GWT_SERVICES_PATH = "services/gwtrpc/";

	/**
	 * The initialiser gives a list to iterate until Spring replaces it with every RemoteService
	 * bean it finds.
	 */
	@Autowired
	private List<RemoteService> services = Collections.emptyList();

	/**
	 * Keyed by the path left after the prefix is cut, e.g. "services/gwtrpc/ldap" is stored under
	 * "ldap", which is the {serviceName} segment requests use.
	 */
	private final Map<String, Servlet> servlets = new HashMap<String, Servlet>();

	@Autowired
	private ServletContext servletContext;

	public GwtServicesController() {
	}

	@PostConstruct
	public void afterPropertiesSet() throws Exception {
		// One config instance is shared by all registered services, so they all report the same
		// servlet name and context.
		DelegatingServletConfig servletConfig = new DelegatingServletConfig();
		for (RemoteService service : services) {
			// The service path is taken from the @RemoteServiceRelativePath
			// annotation on one of the interfaces the service implements
			for (Class<?> serviceInterface : ClassUtils.getUserClass(service).getInterfaces()) {
				RemoteServiceRelativePath pathAnnotation = serviceInterface.getAnnotation(RemoteServiceRelativePath.class);
				if (pathAnnotation != null) {
					String path = pathAnnotation.value();
					// Cut long prefix to get short service name path
					if (path.contains(GWT_SERVICES_PATH)) {
						// Removes as many leading characters as the prefix is long, so the short
						// name is correct only when the path begins with the prefix.
						path = path.substring(GWT_SERVICES_PATH.length());
						// The cast requires every registered service to also be a Servlet; a
						// RemoteService that is not one fails here with ClassCastException at
						// startup.
						servlets.put(path, (Servlet) service);
						if (AopUtils.isAopProxy(service)) {
							// the servlet invokes the decoded call on its delegate: make it the proxy, so that
							// the service's method advice (security, transactions) applies
							Field delegate = ReflectionUtils.findField(RemoteServiceServlet.class, "delegate");
							ReflectionUtils.makeAccessible(delegate);
							// The field is written on the unwrapped target instance, and its value
							// is the proxy, so calls decoded by the target pass back through the
							// proxy's interceptors.
							ReflectionUtils.setField(delegate, AopProxyUtils.getSingletonTarget(service), service);
						}
						((Servlet) service).init(servletConfig);
					}
				}
			}
		}
	}

	@RequestMapping("/{serviceName}")
	public void gwtServiceHandler(@PathVariable String serviceName, HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// A name not registered at startup, including one whose annotation lacked the prefix, gets
		// a 404.
		Servlet servlet = servlets.get(serviceName);
		if (servlet != null) {
			servlet.service(request, response);
		} else {
			response.sendError(404);
		}

	}

	/**
	 * Inner, non-static class so that getServletContext can return the controller's injected
	 * context; it supplies no init parameters, so getInitParameter gives null for every name.
	 */
	private class DelegatingServletConfig implements ServletConfig {

		@Override
		public String getServletName() {
			return GWT_SERVICES_SERVLET_NAME;
		}

		@Override
		public ServletContext getServletContext() {
			return servletContext;
		}

		@Override
		public String getInitParameter(final String paramName) {
			return null;
		}

		@Override
		public Enumeration<String> getInitParameterNames() {
			return Collections.emptyEnumeration();
		}

	}

}

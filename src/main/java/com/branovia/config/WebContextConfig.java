/*
 * Registers the web layer's servlets, listener and filters, and imports bean definitions from
 * staticService-servlet.xml. The DispatcherServlet serves only the listed paths, the jminix
 * console is mounted separately, and JavaMelody gets a session listener plus a monitoring filter
 * on every path. XFrameFilter runs first because it alone has an explicit order.
 */
package com.branovia.config;

import com.branovia.vmanage.server.filters.XFrameFilter;

import javax.servlet.Filter;
import javax.servlet.Servlet;
import javax.servlet.ServletContextListener;

import net.bull.javamelody.MonitoringFilter;
import net.bull.javamelody.SessionListener;

import org.jminix.console.servlet.MiniConsoleServlet;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletListenerRegistrationBean;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ImportResource;
import org.springframework.web.filter.CharacterEncodingFilter;
import org.springframework.web.servlet.DispatcherServlet;

@Configuration
@ImportResource(value = {"classpath:/WEB-INF/staticService-servlet.xml"})
public class WebContextConfig {

  @Bean
  public ServletRegistrationBean<Servlet> dispatcherRegistration(DispatcherServlet dispatcherServlet) {
    // Only requests matching these patterns reach Spring MVC, so a new controller path needs an
    // entry here.
    ServletRegistrationBean<Servlet> registration = new ServletRegistrationBean<Servlet>(dispatcherServlet);
    registration.addUrlMappings(new String[]{"/rest/*",
            "/cs/*",
            "/services/*",
            "/com.branovia.vmanage.server.ManagementServer/services/*",
            "/com.branovia.vmanage.server.ManagementServer/gwteventservice/*",
            "/restoreCredentials.htm",
            "/changePassword.htm",
            "/login.htm",
            "/login",
            "/error",
            "/trial-state",
            "/trial-activate"
    });
    return registration;
  }

  @Bean
  public ServletRegistrationBean<Servlet> jminix() {
    return new ServletRegistrationBean<>(new MiniConsoleServlet(), "/jminix/*");
  }

  @Bean
  public ServletListenerRegistrationBean<ServletContextListener> javaMelodyListener() {
    final ServletListenerRegistrationBean<ServletContextListener> bean = new ServletListenerRegistrationBean<>();
    // Tracks HTTP sessions so JavaMelody can report on them.
    bean.setListener(new SessionListener());
    return bean;
  }

  @Bean
  public FilterRegistrationBean<Filter> xFrameFilterRegistration() {
    FilterRegistrationBean<Filter> xff = new FilterRegistrationBean<>();
    // Calling xFrameFilter() through the configuration proxy returns the shared bean rather than a
    // new instance.
    xff.setFilter(xFrameFilter());
    xff.addUrlPatterns("/*");
    xff.setName("XFrameFilter");
    // The encoding and monitoring registrations set no order and default to lowest precedence, so
    // this filter runs before them.
    xff.setOrder(1);
    return xff;
  }

  @Bean(name = "xFrameFilter")
  public Filter xFrameFilter() {
    return new XFrameFilter();
  }

  @Bean
  public FilterRegistrationBean<Filter> encodingFilterRegistration() {
    final CharacterEncodingFilter filter = new CharacterEncodingFilter();
    filter.setEncoding("UTF-8");
    // Forcing overrides any charset a request declares and also sets UTF-8 on responses.
    filter.setForceEncoding(true);
    FilterRegistrationBean<Filter> registrationBean = new FilterRegistrationBean<>();
    registrationBean.setFilter(filter);
    registrationBean.addUrlPatterns("/*");

    return registrationBean;
  }

  @Bean
  public FilterRegistrationBean<Filter> monitoringFilterRegistration() {
    FilterRegistrationBean<Filter> registrationBean = new FilterRegistrationBean<>();
    // The init parameter set in ServletInitializer switches off this filter's connection stack
    // traces.
    registrationBean.setFilter(new MonitoringFilter());
    registrationBean.addUrlPatterns("/*");
    return registrationBean;
  }

}

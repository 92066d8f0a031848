/*
 * Starts the application from CoreserverApplication when it is deployed as a WAR in an external
 * servlet container.
 */
package com.branovia.config;

import com.branovia.CoreserverApplication;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;

public class ServletInitializer extends SpringBootServletInitializer {

  @Override
  protected SpringApplicationBuilder configure(SpringApplicationBuilder application) {
    return application.sources(CoreserverApplication.class);
  }

  @Override
  public void onStartup(ServletContext servletContext) throws ServletException {
    // Set before super.onStartup so the parameter is already on the servlet context when the
    // JavaMelody monitoring filter starts.
    servletContext.setInitParameter("javamelody.connections-stack-traces-disabled", "true");
    super.onStartup(servletContext);
  }
}

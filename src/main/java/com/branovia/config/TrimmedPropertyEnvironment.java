/*
 * Environment whose one-argument getProperty returns the injected environment's value trimmed, or
 * null for a missing key; other lookup methods keep StandardServletEnvironment behaviour.
 */
package com.branovia.config;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;
import org.springframework.web.context.support.StandardServletEnvironment;

@Component
public class TrimmedPropertyEnvironment extends StandardServletEnvironment {

  @Autowired
  Environment environment;

  @Override
  public String getProperty(String key) {
    String property = environment.getProperty(key);
    return property == null ? null : property.trim();
  }
}

/*
 * Base for controllers that send PNG icon bytes through sendResponse. It sets caching headers,
 * writes the bytes with status 200, switches to 500 if writing fails, and sends an empty 404 when
 * there are no bytes. The max-age comes from BranoviaProperties, with a built-in default when that
 * value is blank.
 */
package com.branovia.vmanage.server.gwtrpc;

import com.branovia.properties.BranoviaProperties;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;

public abstract class IconController {

  private Logger logger = LoggerFactory.getLogger(getClass());

  /**
   * Used when the configured max-age is blank: 1800 seconds, i.e. 30 minutes.
   */
  private static final int CACHE_PERIOD_IN_SEC = 1800;

  @Autowired
  private BranoviaProperties branoviaProperties;

  protected void sendResponse(byte[] source, HttpServletResponse response) {
    String maxAge = branoviaProperties.getHttpCacheMaxAge();
    if (StringUtils.isBlank(maxAge)) {
      maxAge = String.valueOf(CACHE_PERIOD_IN_SEC);
    }
    // addHeader rather than setHeader, so both Cache-Control values are sent: max-age and
    // must-revalidate.
    response.addHeader("Cache-Control", "max-age=" + maxAge);                                         // NOSONAR
    response.addHeader("Cache-Control", "must-revalidate");                                              // NOSONAR
    response.setContentType("image/png");                                                 // NOSONAR

    if (source != null) {
      // The exact byte count is declared before the body is written.
      response.setContentLength(source.length);                                                          // NOSONAR
      try (OutputStream outputStream = response.getOutputStream()) {                                  // NOSONAR
        outputStream.write(source);
        response.setStatus(HttpStatus.OK.value());
      } catch (IOException e) {
        if (logger.isErrorEnabled()) {
          logger.error("Failed to process icon {}", e.getMessage());
        }
        response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
      }
    } else {
      // A null source means the icon is absent: no body and status 404.
      response.setContentLength(0);                                                                      // NOSONAR
      response.setStatus(HttpStatus.NOT_FOUND.value());
    }
  }

}

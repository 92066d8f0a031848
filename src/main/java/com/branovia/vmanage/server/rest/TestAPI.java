/*
 * Echo endpoint for any HTTP method on /test/ping/{string}: it returns the path segment as the
 * response body, HTML-escaped, so "<b>" comes back as "&lt;b&gt;".
 */
package com.branovia.vmanage.server.rest;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.util.HtmlUtils;

@Controller
@RequestMapping("/test")
public class TestAPI {
  @RequestMapping("/ping/{string}")
  @ResponseBody
  public String ping(@PathVariable("string") String value) {
    return HtmlUtils.htmlEscape(value);
  }
}

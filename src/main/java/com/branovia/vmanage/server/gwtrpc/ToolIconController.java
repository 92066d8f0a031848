/*
 * Serves tool icon bytes at /agentIcon. The name request parameter is looked up through the icon
 * service, and the bytes are written by the inherited sendResponse.
 */
package com.branovia.vmanage.server.gwtrpc;

import com.branovia.core.agents.services.ToolIconService;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 *  servlet for accessing tool icons by name
 */
@Controller
@RequestMapping("/agentIcon")
public class ToolIconController extends IconController {

    private Logger logger = LoggerFactory.getLogger(getClass());
    @Autowired
    private ToolIconService toolIconService;

    public ToolIconController() {
    }

    @RequestMapping
    public void gwtServiceHandler(@RequestParam String name, final HttpServletResponse response) {
        // The name parameter is required by default, so Spring rejects a request without it before
        // this method runs.
        byte[] source = toolIconService.read(name);
        sendResponse(source, response);
    }
}

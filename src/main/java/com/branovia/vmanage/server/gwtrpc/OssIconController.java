/*
 * Returns an operating-system icon by name at /osIcon. The required name parameter is looked up
 * through osIconService, and the bytes are passed to sendResponse, which is inherited from
 * IconController.
 */
package com.branovia.vmanage.server.gwtrpc;

import com.branovia.core.agents.services.OsIconService;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/osIcon")
public class OssIconController extends IconController{
    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired private OsIconService osIconService;

    @RequestMapping
    public void gwtServiceHandler(@RequestParam String name, final HttpServletResponse response) {
        byte[] source = osIconService.read(name);
        sendResponse(source, response);
    }
}

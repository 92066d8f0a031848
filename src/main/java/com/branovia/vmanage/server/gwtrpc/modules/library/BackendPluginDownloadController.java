/*
 * Streams a stored backend plugin to the browser as a zip attachment named plugin.zip. The handler
 * reads the plugin id from the request, asks the plugin service for that plugin's bytes, and
 * writes them to the response body in one piece.
 */
package com.branovia.vmanage.server.gwtrpc.modules.library;

import com.google.common.base.Strings;
import com.branovia.core.backends.services.BackendPluginService;
import com.branovia.model.shared.exceptions.GwtServerException;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/backendPluginDownload")
public class BackendPluginDownloadController {
	@Autowired
	private BackendPluginService backendPluginService;

	/**
	 * Name of the query parameter that carries the plugin id, as in ?backendPluginId=42.
	 */
	private String BACKEND_PLUGIN_ID="backendPluginId";
	
	@RequestMapping
	public void gwtServiceHandler(final HttpServletRequest request,
			final HttpServletResponse response) throws ServletException,
			IOException, GwtServerException {

		// Headers are set before any byte is written, because the first write commits the response
		// and header changes after that have no effect.
		response.setHeader("Content-Type", "application/octet-stream;");
		response.setContentType("application/zip");
		response.setHeader("Content-Disposition", "attachment; filename="
				+ "\"plugin.zip\"");
		// The try-with-resources closes the output stream even when the service call throws.
		try (OutputStream os = response.getOutputStream();) {
			// A missing or empty parameter leaves the id null, and that null is passed to the
			// service; a non-numeric value makes Long.valueOf throw NumberFormatException, which
			// is not caught here.
			String parameter = request.getParameter(BACKEND_PLUGIN_ID);
			Long backendPluginId = null;
			if (!Strings.isNullOrEmpty(parameter))
				backendPluginId = Long.valueOf(parameter);
			byte[] bytes = backendPluginService
					.readPluginById(backendPluginId);
			os.write(bytes);
			os.flush();
		}

	}
}

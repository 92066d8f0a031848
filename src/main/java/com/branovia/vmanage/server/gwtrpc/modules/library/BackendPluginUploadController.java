/*
 * Takes a multipart plugin upload from the form field uploadFormElement, stores it through the
 * plugin service, and answers with the new id and the original file name as JSON. An empty upload,
 * or any RuntimeException raised while storing, becomes a 400 error carrying a message.
 */
package com.branovia.vmanage.server.gwtrpc.modules.library;

import com.google.gson.Gson;
import com.branovia.core.backends.services.BackendPluginService;
import com.branovia.core.localization.services.Messages;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping("/backendPluginUpload")
public class BackendPluginUploadController {

	@Autowired
	private BackendPluginService service;

	@RequestMapping
	public void gwtServiceHandler(
			@RequestParam("uploadFormElement") MultipartFile file,
			HttpServletResponse response) throws IOException {
		try {
			// MultipartFile.isEmpty is true when no file was chosen or the chosen file has zero
			// bytes.
			if (!file.isEmpty()) {
				Long id;
				String fileName = file.getOriginalFilename();
				// The upload stream is closed as soon as create returns, before the response is
				// built.
				try (InputStream inputStream = file.getInputStream();) {
					id = service.create(fileName,
							inputStream);
				}
				// Status 201 is set before the body is written, so it is part of the committed
				// response.
				response.setStatus(HttpServletResponse.SC_CREATED);
				response.setContentType(MediaType.TEXT_HTML_VALUE);
				// For id 7 and file name agent.zip the body is {"id":7,"fileName":"agent.zip"};
				// Gson leaves out fields that are null.
				pluginInfo info = pluginInfo.getPluginInfo(id, fileName);
				Gson gson = new Gson();
				response.getOutputStream().print(gson.toJson(info));
				response.flushBuffer();
			} else {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST,
						Messages.message("service_backend_file_empty"));
			}
		} catch (RuntimeException ex) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST,
					ex.getMessage());
		}
	}

	/**
	 * Reply body for a stored plugin; Gson serializes its two fields, the stored id and the file
	 * name as sent by the client.
	 */
	public static class pluginInfo {
		private Long id;
		private String fileName;

		public pluginInfo() {
		}

		/**
		 * Factory that fills both fields in one call.
		 */
		public static pluginInfo getPluginInfo(Long id, String fileName) {
			pluginInfo pluginInfo = new pluginInfo();
			pluginInfo.setId(id);
			pluginInfo.setFileName(fileName);
			return pluginInfo;
		}

		public Long getId() {
			return id;
		}

		public void setId(Long id) {
			this.id = id;
		}

		public String getFileName() {
			return fileName;
		}

		public void setFileName(String fileName) {
			this.fileName = fileName;
		}
	}
}

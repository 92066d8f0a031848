/*
 * Sends a discovery report as a CSV attachment, chosen either by a single discovery report id or
 * by a comma-separated list of backend ids. The handler obtains a CSV stream from the report
 * service, copies it byte by byte into the response and closes the output. Bad numbers and other
 * unchecked failures are answered with status 500 and a message. The servlet-context and
 * initialization callbacks do nothing.
 */
package com.branovia.vmanage.server.gwtrpc.modules.servers;

import com.google.common.base.Strings;
import com.google.common.net.MediaType;
import com.branovia.core.discovery.reports.services.DiscoveryReportService;
import com.branovia.model.shared.exceptions.GwtServerException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.context.ServletContextAware;

@Controller
@RequestMapping("/inventoryReportDownload")
public class InventoryReportDownloadController implements ServletContextAware,
		InitializingBean {

	@Autowired
	private DiscoveryReportService discoveryReportService;

	private static final String DISCOVERY_REPORT_ID = "discoveryReportId";
	private static final String BACKENDS_IDS = "backendsIds";
	private static final String DELIMITER = ",";

	@RequestMapping
	public void gwtServiceHandler(final HttpServletRequest request,
			final HttpServletResponse response) throws ServletException,
			IOException, GwtServerException {

		response.setHeader("Content-Type", "application/octet-stream;");
		response.setContentType("text/csv");
		Date now = new Date();
		// The name carries the current time in milliseconds since the epoch, so two downloads
		// within the same millisecond get the same name.
		String fileName = "report_" + now.getTime() + ".csv";
		response.setHeader("Content-Disposition", "attachment;filename="
				+ fileName);
		OutputStream os = response.getOutputStream();
		try {
			String parameter = request.getParameter(DISCOVERY_REPORT_ID);
			InputStream reportStream;
			// discoveryReportId wins: when it is present, backendsIds is not read at all.
			if (!Strings.isNullOrEmpty(parameter)) {
				Long discoveryReportId = Long.valueOf(parameter);
				reportStream = discoveryReportService.readByDiscoveryId(
						MediaType.CSV_UTF_8, discoveryReportId);
			} else {
				parameter = request.getParameter(BACKENDS_IDS);
				// One of the two parameters must be present; this exception is caught below and
				// becomes a 500 with this text.
				if (Strings.isNullOrEmpty(parameter)) {
					throw new RuntimeException(
							"The required parameters for generating the report are missing");
				}
				// "3,5,9" becomes [3, 5, 9]; an empty or spaced item, as in ",3" or "3, 5", makes
				// Long.valueOf throw NumberFormatException, while trailing empty items are dropped
				// by String.split, so "3,5," gives [3, 5].
				String[] split = parameter.split(DELIMITER);
				Long[] backendIds = new Long[split.length];
				for (int i = 0; i < split.length; i++) {
					backendIds[i] = Long.valueOf(split[i]);
				}
				reportStream = discoveryReportService.readByBackendIds(
						MediaType.CSV_UTF_8, backendIds);
			}
			// The buffer keeps the one-byte-at-a-time loop from hitting the service stream for
			// every byte; closing it also closes that stream.
			try (BufferedInputStream buf = new BufferedInputStream(
					reportStream);) {
				int readBytes;
				while ((readBytes = buf.read()) != -1) {
					os.write(readBytes);
				}
			}
			os.flush();
			os.close();
		} catch (NumberFormatException e) {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					"Illegal value received, should be a number");
		} catch (RuntimeException e) {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					e.getMessage());
		}
	}

	/**
	 * Both interface callbacks are empty and add no behaviour.
	 */
	@Override
	public void setServletContext(ServletContext servletContext) {
	}

	@Override
	public void afterPropertiesSet() throws Exception {
	}
}

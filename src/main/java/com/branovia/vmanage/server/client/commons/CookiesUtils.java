/*
 * Supplies the CSRF header name and form parameter name, and reads the current token from the
 * XSRF-TOKEN cookie.
 */
package com.branovia.vmanage.server.client.commons;

import com.google.gwt.user.client.Cookies;

public class CookiesUtils {
	private String xsrf_header_param = "X-XSRF-TOKEN";
	private String crf_html_param = "_csrf";

	public String getXsrf_header_param() {
		return xsrf_header_param;
	}

	public String getCrf_html_param() {
		return crf_html_param;
	}
	
	/**
	 * Returns null when the cookie is not set.
	 */
	public String getCSRFToken() {
		return Cookies.getCookie("XSRF-TOKEN");
	}
}

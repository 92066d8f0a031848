/*
 * Sets each HTTP session's idle timeout from the configured session timeout in minutes, both when
 * a session is created and when updateSessionTimeout is called for the session of the current
 * request. If the application context, settings service, settings or timeout is missing, the
 * session keeps the container's default.
 */
package com.branovia.vmanage.server.service;

import com.branovia.model.shared.SystemSettings;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.context.support.WebApplicationContextUtils;

@Component
public class AppSessionListener implements HttpSessionListener {

	private static final int MIN_TIMEOUT_MINUTES = 1;
	private static final int SECONDS_IN_MINUTE = 60;

	@Override
	public void sessionCreated(HttpSessionEvent event) {
		refreshSessioninterval(event.getSession());
	}

	@Override
	public void sessionDestroyed(HttpSessionEvent event) {
	}

	public void updateSessionTimeout() {
		HttpSession session = getSession();
		if (null != session) {
			refreshSessioninterval(session);
		}
	}

	private void refreshSessioninterval(HttpSession session) {
		if (null != session && null != session.getServletContext()) {
			WebApplicationContext webApplicationContext = WebApplicationContextUtils.getWebApplicationContext(session.getServletContext());
			if (null == webApplicationContext) {
				return;
			}
			SettingsService settingsService = ((ApplicationContext) webApplicationContext).getBean(SettingsService.class);
			if (null == settingsService) {
				return;
			}
			SystemSettings settings = settingsService.getSProperties();
			if (null == settings || null == settings.getSessionTimeout()) {
				return;
			}
	
			int interval = settings.getSessionTimeout().intValue();
			// Example: a timeout of 0 or less becomes 1 minute, i.e. 60 seconds; 30 minutes
			// becomes 1800 seconds.
			if (interval < MIN_TIMEOUT_MINUTES) {
				interval = MIN_TIMEOUT_MINUTES;
			}
			session.setMaxInactiveInterval(interval * SECONDS_IN_MINUTE);
		}
	}

	private HttpSession getSession() {
		// Needs a request bound to the current thread; getSession() on the request creates a
		// session if none exists.
		RequestAttributes requestAttributes = RequestContextHolder.currentRequestAttributes();
		if (null == requestAttributes) {
			return null;
		}
		ServletRequestAttributes attr = (ServletRequestAttributes) requestAttributes;
		if (null != attr.getRequest()) {
			return attr.getRequest().getSession();
		}
		return null;
	}
}

/*
 * Ends the user's session by posting to the Spring Security logout endpoint with the CSRF token
 * header, then shows a message dialog whose closing reloads the page. The dialog opens whether the
 * request answers, errors or cannot be sent, so every call ends in the same dialog-then-reload
 * path. The no-argument variant supplies the localized session-expired text as the message.
 */
package com.branovia.vmanage.server.client.controllers;

import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.vmanage.server.client.commons.CookiesUtils;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.widgets.ErrorDialog;
import com.branovia.vmanage.server.client.widgets.SingleErrorDialog;

@Singleton
public class LogoutController {

    private static final ManagerMessages messages = GinInjector.INSTANCE.getMessages();
    /**
     * Relative URL, so the browser resolves it against the current page location.
     */
    private static final String SPRING_LOGOUT_URL = "j_spring_security_logout";


    @Inject
    public LogoutController() {
    }

    public void forceAppLogout(final String logoutMessage) {
        RequestBuilder builder = new RequestBuilder(RequestBuilder.POST, SPRING_LOGOUT_URL);
        CookiesUtils cookiesUtils = new CookiesUtils();
        // Header name and token value both come from the cookie helper; the same instance supplies
        // both.
        builder.setHeader(cookiesUtils.getXsrf_header_param(), cookiesUtils.getCSRFToken());
        // Both callbacks ignore the response content and go straight to the dialog, so a rejected
        // logout still ends the client session.
        RequestCallback rc = new RequestCallback() {
            public void onResponseReceived(Request request, Response response) {
                logoutUser(logoutMessage);
            }

            public void onError(Request request, Throwable exception) {
                logoutUser(logoutMessage);
            }
        };
        builder.setCallback(rc);
        try {
            builder.send();
        } catch (RequestException e) {
            // send() can throw before any request leaves the browser; that case falls back to the
            // same dialog.
            logoutUser(logoutMessage);
        }
    }

    public void forceAppLogout() {
        final String sessionExpiredMessage = messages.controllersSessionExpired();
        forceAppLogout(sessionExpiredMessage);
    }

    private void logoutUser(String message) {
        ErrorDialog ed = new SingleErrorDialog(message);
        ed.addCloseHandler(new CloseHandler<PopupPanel>() {

            @Override
            public void onClose(CloseEvent<PopupPanel> event) {
                // Reloading only on close keeps the message on screen until the user dismisses it.
                Window.Location.reload();
            }
        });
        ed.center();
    }
}

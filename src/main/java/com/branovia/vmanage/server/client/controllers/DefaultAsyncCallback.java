/*
 * Routes the outcome of a GWT RPC call for the manager client. A failure whose message looks like
 * an expired session forces an application logout. Any other failure first goes to the subclass
 * hook onFailureDo. The built-in onFailureDefault then runs only if that hook was left as the base
 * version, and it picks an error dialog by exception type. The static windowClosing flag is shared
 * by every instance and suppresses the generic exception dialog once the window is closing.
 */
package com.branovia.vmanage.server.client.controllers;

import com.google.common.base.Strings;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.IncompatibleRemoteServiceException;
import com.google.gwt.user.client.rpc.InvocationException;
import com.google.gwt.user.client.rpc.SerializationException;
import com.google.gwt.user.client.rpc.StatusCodeException;
import com.branovia.model.shared.Permission;
import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.model.shared.exceptions.GwtServerException;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.model.CUser;
import com.branovia.vmanage.server.client.model.ServersideWrapperException;
import com.branovia.vmanage.server.client.widgets.ErrorDialog;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultAsyncCallback<T> implements AsyncCallback<T> {

	private static final Logger logger = Logger
			.getLogger(DefaultAsyncCallback.class.getName());

	private final ManagerMessages messages = GinInjector.INSTANCE
			.getMessages();

	/**
	 * Static, so one value serves all callbacks. onWindowClosing sets it, every constructor clears
	 * it, and only the final branch of onFailureDefault reads it.
	 */
	private static boolean windowClosing;

	/**
	 * Starts true and is cleared only by the base onFailureDo. A subclass that overrides
	 * onFailureDo without calling super keeps it true, so the default dialogs are skipped for that
	 * callback.
	 */
	private boolean onFailureOverridden = true;

	public DefaultAsyncCallback() {
		// Creating any new callback re-enables the generic dialog, even after onWindowClosing was
		// called.
		windowClosing = false;
	}

	public static void onWindowClosing() {
		DefaultAsyncCallback.windowClosing = true;
	}

	@Override
	public void onSuccess(T result) {

	}

	public void onSuccess(T result, RefreshEventDetails details) {
	}

	@Deprecated
	@Override
	public final void onFailure(Throwable caught) {
		// The session check runs before any hook, so an expired-session failure never reaches
		// onFailureDo or the dialogs.
		if (isSessionExpiredException(caught)) {
			GinInjector.INSTANCE.getLogoutController().forceAppLogout();
		} else {
			handleFailure(caught);
		}

	}

	private void handleFailure(Throwable caught) {
		// The hook must run first because the base version is what clears onFailureOverridden;
		// reversing the order would read the flag before it is set.
		onFailureDo(caught);
		if (!onFailureOverridden) {
			onFailureDefault(caught);
		}
	}

	public void onFailureDo(Throwable caught) {
		// default implementation
		onFailureOverridden = false;
	}

	public void onFailureDefault(Throwable caught) {
		// The branches are tested in order and only the first matching type shows a dialog.
		logger.log(Level.WARNING, "An error has occurred", caught);

		if (caught instanceof StatusCodeException) {
			StatusCodeException ex = (StatusCodeException) caught;

			String errorTitle = messages.defaultExceptionDialogTitle();
			String msg = "";
			// 403 prefers the response body when it is non-empty and falls back to the localized
			// description. 500 uses localized text. Any other code leaves msg empty, so no dialog
			// appears.
			switch (ex.getStatusCode()) {
			case 403:
				msg = messages.controllersPermissionErrorDescription();
				if (!Strings.isNullOrEmpty(ex.getEncodedResponse())) {
					msg = ex.getEncodedResponse();
				}
				errorTitle = messages.controllersPermissionErrorTitle();
				break;
			case 500:
				msg = messages.controllersServerErrorDescription();
				errorTitle = messages.controllersServerErrorTitle();
				break;

			default:
			}
			if (!Strings.isNullOrEmpty(msg)) {
				new ErrorDialog(errorTitle, msg, null).center();
			}
		} else if (caught instanceof SerializationException
				|| caught instanceof IncompatibleRemoteServiceException) {

			String errorTitle = messages.controllersServerErrorTitle();
			String msg = messages.controllersSerializationErrorDescription();
			new ErrorDialog(errorTitle, msg, null).center();

		} else if (caught instanceof IllegalArgumentException
				&& caught.getMessage() != null) {

			new ErrorDialog(messages.controllersServerErrorTitle(),
					caught.getMessage(), null).center();

		} else if (caught instanceof PermissionException) {
			String errorTitle = messages.controllersPermissionErrorTitle();
			String msg = messages.controllersPermissionErrorDescription();
			new ErrorDialog(errorTitle, msg, null).center();
		} else if (caught instanceof GwtServerException) {
			new ErrorDialog(caught.getMessage()).center();
		} else if (!windowClosing) {
			createExceptionDialog(caught).center();
		}
	}

	public static native String getUserAgent() /*-{
												return $wnd.navigator.userAgent.toString();
												}-*/;

	/**
	 * Helper method that creates an instance of an error dialog in case of
	 * unexpected server side exception.
	 * 
	 * @param error
	 *            the exception thrown from the server
	 * @return dialog, not shown
	 */
	protected ErrorDialog createExceptionDialog(Throwable error) {
		// The details text collects the user agent, the current user and their permissions, then
		// the exception data, one item per line.
		StringBuilder sb = new StringBuilder();
		sb.append("UA: ").append(DefaultAsyncCallback.getUserAgent())
				.append('\n');
		CUser currentUser = GinInjector.INSTANCE.getMainLayoutContorller()
				.getCurrentUser();
		sb.append("Logged in as: ")
				.append(currentUser == null ? "not logged in"
						: currentUser.getUsername()).append('\n');
		sb.append("Permissions: ")
				.append(currentUser == null ? ""
						: listPermissions(new HashSet<Permission>(currentUser
								.getPermissions()))).append('\n');

		String errorTitle = messages.defaultExceptionDialogTitle();
		String shortDescription;
		String stackTrace;
		// A server-side wrapper supplies its own method name, class, message and trace. Any other
		// throwable is described from the client-side class, message and stack.
		if (error instanceof ServersideWrapperException) {
			errorTitle = messages.controllersServerErrorTitle();
			shortDescription = messages.controllersApplicationErrorDescription();
			// error thrown from server side
			ServersideWrapperException sse = (ServersideWrapperException) error;
			sb.append("ServersideWrapperException::methodName = ")
					.append(sse.getMethodName()).append('\n');
			sb.append("ServersideWrapperException::exceptionClassName = ")
					.append(sse.getExceptionClassName()).append('\n');
			sb.append("ServersideWrapperException::exceptionMessage = ")
					.append(sse.getExceptionMessage()).append('\n');

			stackTrace = ((ServersideWrapperException) error).getTrace();
			sb.append(stackTrace);
		} else {
			shortDescription = getFailureMessage(error);
			sb.append("Throwable::exceptionClassName = ")
					.append(error.getClass().getName()).append('\n');
			sb.append("Throwable::exceptionMessage = ")
					.append(error.getMessage()).append('\n');

			stackTrace = buildStackTrace(error.getStackTrace());
			sb.append(stackTrace);
		}
		return ErrorDialog.makeServerSideExceptionError(errorTitle,
				shortDescription, sb.toString());
	}

	/**
	 * Appends each permission name followed by a space; for example, a set {A, B} gives "A B "
	 * with a trailing space. An empty set gives "".
	 */
	private String listPermissions(Set<Permission> permissions) {
		StringBuilder sb = new StringBuilder();
		for (Permission p : permissions) {
			sb.append(p.name()).append(" ");
		}
		return sb.toString();
	}

	/**
	 * Converts stack trace to string<br>
	 * 
	 * @param stackTrace
	 * @return <code>stackTrace</code> elements concatenated with \n sign.
	 */
	private static String buildStackTrace(final Object[] stackTrace) {
		StringBuilder output = new StringBuilder();
		for (Object line : stackTrace) {
			output.append(line).append("\n");
		}
		return output.toString();
	}

	/**
	 * Checks exception thrown on server and determines if it means that
	 * session/security context is invalid
	 * 
	 * @param caught
	 *            an error returned from server
	 * @return true if the error indicates that session is invalid
	 */
	private boolean isSessionExpiredException(Throwable caught) {
		// True only for a non-empty message that either contains "login" on an
		// InvocationException, or contains the security-context phrase on any type. For example,
		// "please login" in a StatusCodeException gives false.
		String msg = caught.getMessage();
		return (!Strings.isNullOrEmpty(msg))
				&& ((msg.contains("login") && caught instanceof InvocationException)
						|| msg.contains("there is no user in the security context"));
	}

	/**
	 * Supplies the short description for errors that are not server-side wrappers. Subclasses can
	 * override it; the base returns the raw message, which may be null.
	 */
	protected String getFailureMessage(Throwable caught) {
		return caught.getMessage();
	}

}

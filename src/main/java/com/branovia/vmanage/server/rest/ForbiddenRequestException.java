/*
 * Signals a 403 Forbidden REST error with the PermissionDenied code and the given message.
 */
package com.branovia.vmanage.server.rest;

import org.springframework.http.HttpStatus;

public class ForbiddenRequestException extends RestApiException {

	public ForbiddenRequestException(String message) {
		super(HttpStatus.FORBIDDEN, Error.ErrorCodes.PermissionDenied, message);
	}

}

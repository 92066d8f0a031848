/*
 * A RestApiException that defaults to HTTP 400 and the BadRequest error code; its other
 * constructors let callers supply their own code, or both status and code.
 */
package com.branovia.vmanage.server.rest;

import org.springframework.http.HttpStatus;

public class BadRestRequestException extends RestApiException {

	private static final long serialVersionUID = 3227789862291680240L;

	public BadRestRequestException(String message) {
		super(HttpStatus.BAD_REQUEST, Error.ErrorCodes.BadRequest, message);
	}

	public BadRestRequestException(Error.ErrorCodes code, String message) {
		super(HttpStatus.BAD_REQUEST, code, message);
	}
	
	public BadRestRequestException(HttpStatus status, Error.ErrorCodes code, String message) {
		super(status, code, message);
	}

}

/*
 * Reports a bad request argument as HTTP 400 with the IllegalArgument code and the caller's
 * message; CredentialsRestService throws it from validation.
 */
package com.branovia.vmanage.server.rest;

import org.springframework.http.HttpStatus;

public class IllegalArgumentRestException extends BadRestRequestException {

	private static final long serialVersionUID = -7203705431506733679L;

	public IllegalArgumentRestException(String message) {
		super(HttpStatus.BAD_REQUEST, Error.ErrorCodes.IllegalArgument, message);
	}

}

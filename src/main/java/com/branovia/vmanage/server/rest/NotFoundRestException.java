/*
 * HTTP 404 REST exception, built either from an Error or from an error code plus message;
 * getCredsFromId uses the code-plus-message form.
 */
package com.branovia.vmanage.server.rest;

import org.springframework.http.HttpStatus;

public class NotFoundRestException extends RestApiException {

	private static final long serialVersionUID = 3227789862291680240L;


	public NotFoundRestException(Error e){
 		super(HttpStatus.NOT_FOUND, e);
 	}

	public NotFoundRestException(Error.ErrorCodes code,String message) {
		super(HttpStatus.NOT_FOUND, code, message);
	}

}

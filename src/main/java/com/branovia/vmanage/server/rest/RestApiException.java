/*
 * Checked exception carrying an HTTP status code and an optional Error body. RESTCommons' handler
 * writes getStatusCode as the response status and serializes getError as the body. Constructors
 * take a ready Error or build one from a code and message.
 */
package com.branovia.vmanage.server.rest;

import org.springframework.http.HttpStatus;

public class RestApiException extends Exception {

    private static final long serialVersionUID = 1L;
    private int statusCode;
    private Error error;

    /**
     * Package-private raw-code constructor that every public constructor ends up delegating to.
     */
    RestApiException(int statusCode, Error e) {
        this.statusCode = statusCode;
        this.error = e;
    }

    public RestApiException(HttpStatus status, Error e) {
        this(status.value(), e);
    }

    /**
     * Delegates with a null Error, then builds one from the code and message.
     */
    public RestApiException(HttpStatus status, String code, String message) {
        this(status, (Error) null);
        error = new Error();
        error.code = code;
        error.message = message;
    }

    public RestApiException(HttpStatus status, Error.ErrorCodes code, String message) {
        this(status, code.toString(), message);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Error getError() {
        return error;
    }

    /**
     * Returns the error's message, or text such as "statusCode: 412" when there is no Error.
     */
    @Override
    public String getMessage() {
        if(error != null) {
            return error.getMessage();
        }
        else {
            return "statusCode: "+statusCode;
        }
    }
}

package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Carries a server-side failure to the client: the service method, the class and message of the
 * original exception, and its stack trace as text. Unchecked, so service methods may declare it
 * without forcing every caller to handle it.
 */
public class ServersideWrapperException extends RuntimeException implements IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * All four fields are null until set, and none is required.
     */
    private String methodName;
    private String exceptionClassName;
    private String exceptionMessage;
    private String trace;

    /**
     * GWT RPC needs this constructor. No constructor passes a message to RuntimeException, so
     * getMessage is null; read the original message through getExceptionMessage.
     */
    public ServersideWrapperException() {
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getExceptionClassName() {
        return exceptionClassName;
    }

    public void setExceptionClassName(String exceptionClassName) {
        this.exceptionClassName = exceptionClassName;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

    public void setExceptionMessage(String exceptionMessage) {
        this.exceptionMessage = exceptionMessage;
    }

    public String getTrace() {
        return trace;
    }

    public void setTrace(String trace) {
        this.trace = trace;
    }
}
